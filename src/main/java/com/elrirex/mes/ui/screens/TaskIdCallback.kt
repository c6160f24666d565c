/*
 * Stores each received string into the taskId state, replacing its prior value.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

internal class TaskIdCallback(
    private val taskId: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        taskId.value = it
    }
}
