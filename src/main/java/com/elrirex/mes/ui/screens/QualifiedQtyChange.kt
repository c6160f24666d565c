/*
 * Wraps a String state holder as a (String) -> Unit callback; each call stores the raw text,
 * leaving parsing to later code.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

internal class QualifiedQtyChange(
    private val qualifiedQty: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        setQualifiedQty(qualifiedQty, value)
    }
}

private fun setQualifiedQty(state: MutableState<String>, value: String) { state.value = value }
