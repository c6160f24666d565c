/*
 * Submits a production report and reports the outcome back through state holders. It runs a
 * ReportRequest via withContextIo, always resets saving to false, stores a readable message in
 * error on failure, and calls onSaved only on success.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState
import com.elrirex.mes.ui.components.readable
import org.json.JSONObject

suspend fun saveReport(
    task: JSONObject,
    report: Double,
    qualified: Double,
    defect: Double,
    workHours: MutableState<String>,
    defectReason: MutableState<String>,
    remark: MutableState<String>,
    reportDate: MutableState<String>,
    overproduce: Boolean,
    allowOverproduce: MutableState<Boolean>,
    finishTask: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    error: MutableState<String>,
    onSaved: () -> Unit
) {
    // The request receives the holders themselves rather than their current values, so later edits
    // still reach the body.
    val result = withContextIo(
        ReportRequest(
            task,
            report,
            qualified,
            defect,
            workHours,
            defectReason,
            remark,
            reportDate,
            overproduce,
            allowOverproduce,
            finishTask
        )
    )
    setReportSaving(saving, false)
    // error is not cleared on success; onSaved is the only signal the caller gets.
    result.exceptionOrNull()?.let { setReportError(error, readable(it)) }
    if (result.isSuccess) {
        onSaved()
    }
}

private fun setReportSaving(saving: MutableState<Boolean>, value: Boolean) { saving.value = value }
private fun setReportError(error: MutableState<String>, value: String) { error.value = value }
