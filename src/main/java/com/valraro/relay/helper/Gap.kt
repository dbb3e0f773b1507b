/*
 * Fixed dp spacing constants, read by name so each layout role shares one value.
 */
package com.valraro.relay.helper

import androidx.compose.ui.unit.dp

/**
 * Spacing values, one per role.
 */
object Gap {
    val screen = 16.dp

    val group = 24.dp

    val inside = 16.dp

    val block = 16.dp

    val item = 12.dp

    val line = 8.dp

    val hair = 2.dp
}
