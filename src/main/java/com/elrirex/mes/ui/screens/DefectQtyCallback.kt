/*
 * Writes the given text into the defectQty state holder, overwriting what it held.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

internal class DefectQtyCallback(
    private val defectQty: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        defectQty.value = value
    }
}
