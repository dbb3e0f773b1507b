package com.valraro.relay.helper

import androidx.annotation.StringRes

/**
 * One setup task: its [name] (formatted with [nameArg] when given), the [short] label of its
 * action, whether it is [done], and the action itself.
 */
data class Task(
    @StringRes val name: Int,
    val nameArg: String? = null,
    @StringRes val short: Int,
    val done: Boolean,
    val run: () -> Unit,
)
