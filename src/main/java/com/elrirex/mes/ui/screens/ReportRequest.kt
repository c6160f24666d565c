/*
 * Builds and posts one production report as a deferred request. The three quantities are fixed
 * numbers at construction, while the text fields and toggles arrive as state holders and are read
 * only when invoke runs. saveReport hands an instance to withContextIo, so the body carries
 * whatever the fields hold at the moment the request executes.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState
import com.elrirex.mes.data.Api
import com.elrirex.mes.data.i
import org.json.JSONObject

internal class ReportRequest(
    private val task: JSONObject,
    private val report: Double,
    private val qualified: Double,
    private val defect: Double,
    private val workHours: MutableState<String>,
    private val defectReason: MutableState<String>,
    private val remark: MutableState<String>,
    private val reportDate: MutableState<String>,
    private val overproduce: Boolean,
    private val allowOverproduce: MutableState<Boolean>,
    private val finishTask: MutableState<Boolean>
) : () -> JSONObject {
    override fun invoke(): JSONObject {
        // Work hours that are blank or not numeric, such as "" or "abc", go out as 0.0, while
        // "7.5" goes out as 7.5.
        val body = JSONObject().put("task_id", task.i("id"))
            .put("report_qty", report)
            .put("qualified_qty", qualified)
            .put("defect_qty", defect)
            .put("work_hours", readWorkHours(workHours).toDoubleOrNull() ?: 0.0)
            .put("defect_reason", readDefectReason(defectReason))
            .put("remark", readRemark(remark))
            .put("report_date", readReportDate(reportDate))
        // allow_overproduce is sent only when the caller's overproduce flag and the user's toggle
        // are both true; otherwise the key is left out entirely rather than sent as 0.
        if (overproduce && readAllowOverproduce(allowOverproduce)) body.put("allow_overproduce", 1)
        // finish_task is likewise omitted when the toggle is off.
        if (readFinishTask(finishTask)) body.put("finish_task", 1)
        // Returns what Api.post yields for "report"; nothing here catches its failures.
        return Api.post("report", body)
    }
}

private fun readWorkHours(workHours: MutableState<String>) = workHours.value
private fun readDefectReason(defectReason: MutableState<String>) = defectReason.value
private fun readRemark(remark: MutableState<String>) = remark.value
private fun readReportDate(reportDate: MutableState<String>) = reportDate.value
private fun readAllowOverproduce(allowOverproduce: MutableState<Boolean>) = allowOverproduce.value
private fun readFinishTask(finishTask: MutableState<Boolean>) = finishTask.value
