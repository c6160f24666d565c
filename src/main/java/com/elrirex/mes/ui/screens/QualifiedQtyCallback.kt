/*
 * Writes each received text value into the qualifiedQty state, replacing the previously held
 * string.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

internal class QualifiedQtyCallback(
    private val qualifiedQty: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        qualifiedQty.value = value
    }
}
