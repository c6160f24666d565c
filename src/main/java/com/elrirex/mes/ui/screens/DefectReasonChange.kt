/*
 * Wraps a String state holder as a (String) -> Unit callback; each call overwrites the stored text
 * with the argument.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

internal class DefectReasonChange(
    private val defectReason: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        setDefectReason(defectReason, value)
    }
}

private fun setDefectReason(state: MutableState<String>, value: String) { state.value = value }
