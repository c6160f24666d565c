/*
 * Writes the chosen adjustment type into the shared adjustType state.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

internal class MaterialsAdjustTypeSetter(
    private val adjustType: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) { adjustType.value = value }
}
