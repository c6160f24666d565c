/*
 * Stores every string it receives as the adjustment type, replacing the previous selection
 * unchanged.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

private class ProductsScreenAdjustTypeChanged(
    private val adjustType: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        adjustType.value = it
    }
}
