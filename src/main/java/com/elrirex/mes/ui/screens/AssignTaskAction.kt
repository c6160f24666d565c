/*
 * When invoked as a no-argument callback, stores one task in three Compose states: the task
 * itself, its equipment id as text and its inspect items.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState
import com.elrirex.mes.data.i
import com.elrirex.mes.data.s
import org.json.JSONObject

private class AssignTaskAction(
    private val task: JSONObject,
    private val assignTaskState: MutableState<JSONObject?>,
    private val equipmentIdState: MutableState<String>,
    private val inspectItemsState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        assignTaskState.value = task
        // A non-positive equipment id means none is assigned yet
        equipmentIdState.value = task.i("equipment_id").takeIf { it > 0 }?.toString().orEmpty()
        inspectItemsState.value = task.s("inspect_items")
    }
}
