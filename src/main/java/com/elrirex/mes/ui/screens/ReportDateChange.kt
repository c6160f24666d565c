/*
 * Wraps a String state holder as a (String) -> Unit callback that passes each new value to
 * setReportDate.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

internal class ReportDateChange(
    private val reportDate: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        setReportDate(reportDate, value)
    }
}
