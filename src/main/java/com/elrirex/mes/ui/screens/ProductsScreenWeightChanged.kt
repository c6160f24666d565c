/*
 * Writes each incoming string under "weight" as raw text in a new form map, without parsing.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

private class ProductsScreenWeightChanged(
    private val values: MutableState<Map<String, String>>
) : (String) -> Unit {
    override fun invoke(it: String) {
        values.value = values.value.plus("weight" to it)
    }
}
