/*
 * Wraps the report-date state as a String callback, so each invocation stores the given text
 * as-is, without parsing it as a date.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

class ReportDateChanged(
    private val reportDateState: MutableState<String>
) : (String) -> Unit {

    override fun invoke(value: String) {
        setReportDate(reportDateState, value)
    }
}

internal fun setReportDate(state: MutableState<String>, value: String) { state.value = value }
