/*
 * Callback that stores the captured task in reportTask when invoked, like the card's 报工 chip.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class TasksScreenReportTask(
    private val task: JSONObject,
    private val reportTask: MutableState<JSONObject?>
) : () -> Unit {
    override fun invoke() {
        reportTask.value = task
    }
}
