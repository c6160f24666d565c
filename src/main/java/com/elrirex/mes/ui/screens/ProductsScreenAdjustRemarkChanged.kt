/*
 * Stores every string it receives as the adjustment remark, replacing the previous text unchanged.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

private class ProductsScreenAdjustRemarkChanged(
    private val adjustRemark: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        adjustRemark.value = it
    }
}
