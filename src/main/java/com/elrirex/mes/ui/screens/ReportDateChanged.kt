package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Callback object for a (String) -> Unit; forwards each value to setReportDate.
 */
class ReportDateChanged(
    private val reportDateState: MutableState<String>
) : (String) -> Unit {

    override fun invoke(value: String) {
        setReportDate(reportDateState, value)
    }
}
