package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.elrirex.mes.data.i
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

private class TaskDetailSheetLoadDrawings(
    private val task: JSONObject,
    private val scope: CoroutineScope,
    private val loadingDrawings: MutableState<Boolean>,
    private val drawingsError: MutableState<String>,
    private val drawings: SnapshotStateList<JSONObject>
) : () -> Unit {
    /**
     * The order id is read from task at each call, not at construction, so edits to the mutable
     * JSONObject are picked up.
     */
    override fun invoke() = loadDrawings(
        scope,
        loadingDrawings,
        drawingsError,
        drawings,
        task.i("work_order_id")
    )
}
