/*
 * Holds one task and, when invoked as a no-argument callback, publishes it to the report state.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class ReportTaskAction(
    private val task: JSONObject,
    private val reportTaskState: MutableState<JSONObject?>
) : () -> Unit {
    override fun invoke() {
        reportTaskState.value = task
    }
}
