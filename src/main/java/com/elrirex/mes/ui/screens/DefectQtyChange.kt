/*
 * Wraps a String state holder as a (String) -> Unit callback; each call stores the given text as
 * it arrives, unparsed.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

internal class DefectQtyChange(
    private val defectQty: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        setDefectQty(defectQty, value)
    }
}

private fun setDefectQty(state: MutableState<String>, value: String) { state.value = value }
