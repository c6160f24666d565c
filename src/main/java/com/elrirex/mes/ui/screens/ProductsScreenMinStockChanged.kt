/*
 * Writes each incoming string under "min_stock" as raw text in a new form map, without parsing.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

private class ProductsScreenMinStockChanged(
    private val values: MutableState<Map<String, String>>
) : (String) -> Unit {
    override fun invoke(it: String) {
        values.value = values.value.plus("min_stock" to it)
    }
}
