/*
 * Wraps a String state holder as a (String) -> Unit callback; each call stores the raw text,
 * leaving parsing to later code.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

internal class ReportQtyChange(
    private val reportQty: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        setReportQty(reportQty, value)
    }
}

private fun setReportQty(state: MutableState<String>, value: String) { state.value = value }
