/*
 * Stores every string it receives as the adjustment quantity exactly as given, without parsing.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

private class ProductsScreenAdjustQtyChanged(
    private val adjustQty: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        adjustQty.value = it
    }
}
