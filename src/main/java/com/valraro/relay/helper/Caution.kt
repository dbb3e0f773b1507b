package com.valraro.relay.helper

import androidx.compose.ui.graphics.Color

/** A mark color and the color drawn on top of it. */
data class Caution(val mark: Color, val onMark: Color)
