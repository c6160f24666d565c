/*
 * Wraps a Boolean state holder as a (Boolean) -> Unit callback; each call sets the held flag to
 * the value passed in.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

internal class FinishTaskChange(
    private val finishTask: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        setFinishTask(finishTask, value)
    }
}

private fun setFinishTask(state: MutableState<Boolean>, value: Boolean) { state.value = value }
