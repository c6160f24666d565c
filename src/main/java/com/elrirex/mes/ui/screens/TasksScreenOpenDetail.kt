/*
 * Callback setting detailTaskId to the task's id, the same thing the task card's row tap does.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState
import com.elrirex.mes.data.i
import org.json.JSONObject

private class TasksScreenOpenDetail(
    private val task: JSONObject,
    private val detailTaskId: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        detailTaskId.value = task.i("id")
    }
}
