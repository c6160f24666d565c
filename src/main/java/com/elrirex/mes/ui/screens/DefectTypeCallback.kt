/*
 * Writes each received string into the defectType state, replacing its previous value.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

internal class DefectTypeCallback(
    private val defectType: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        defectType.value = value
    }
}
