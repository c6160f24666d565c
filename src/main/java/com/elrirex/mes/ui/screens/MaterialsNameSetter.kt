/*
 * Updates the name entry by swapping in a new form map that carries the typed value.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

internal class MaterialsNameSetter(
    private val values: MutableState<Map<String, String>>,
) : (String) -> Unit {
    override fun invoke(value: String) { values.value = values.value + ("name" to value) }
}
