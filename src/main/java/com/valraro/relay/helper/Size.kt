package com.valraro.relay.helper

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Dimension tokens for marks, icons, rows and touch targets.
 */
object Size {
    /**
     * markSm and icon share 20dp; row meets the 48dp Material touch minimum.
     */
    val mark: Dp = 24.dp
    val markSm: Dp = 20.dp
    val icon: Dp = 20.dp
    val iconSm: Dp = 16.dp
    val row: Dp = 48.dp
    val touchBig: Dp = 52.dp
}
