/*
 * Puts the chosen option's id under "blank_product_id" in a new form map, overwriting any earlier
 * choice and keeping other keys.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

private class ProductsScreenBlankProductSelected(
    private val values: MutableState<Map<String, String>>
) : (PickerOption) -> Unit {
    override fun invoke(it: PickerOption) {
        values.value = values.value.plus("blank_product_id" to it.id)
    }
}
