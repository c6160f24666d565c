/*
 * Sets the code entry by replacing the form map with a copy that holds the new value.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

internal class MaterialsCodeSetter(
    private val values: MutableState<Map<String, String>>,
) : (String) -> Unit {
    override fun invoke(value: String) { values.value = values.value + ("code" to value) }
}
