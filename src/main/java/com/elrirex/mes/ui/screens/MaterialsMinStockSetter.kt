/*
 * Replaces the form map with a copy whose min_stock entry holds the new text, so the state sees a
 * new value.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

internal class MaterialsMinStockSetter(
    private val values: MutableState<Map<String, String>>,
) : (String) -> Unit {
    override fun invoke(value: String) { values.value = values.value + ("min_stock" to value) }
}
