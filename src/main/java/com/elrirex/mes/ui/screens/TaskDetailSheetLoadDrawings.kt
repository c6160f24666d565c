/*
 * Loads a work order's drawings into Compose state. The class wraps loadDrawings as a no-argument
 * callback and reads work_order_id from the task JSON each time it is invoked. loadDrawings raises
 * the loading flag and clears the old error before launching. After the fetch it lowers the flag,
 * then either writes a readable error or replaces the list.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.elrirex.mes.data.a
import com.elrirex.mes.data.i
import com.elrirex.mes.ui.components.readable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class TaskDetailSheetLoadDrawings(
    private val task: JSONObject,
    private val scope: CoroutineScope,
    private val loadingDrawings: MutableState<Boolean>,
    private val drawingsError: MutableState<String>,
    private val drawings: SnapshotStateList<JSONObject>
) : () -> Unit {
    override fun invoke() = loadDrawings(
        scope,
        loadingDrawings,
        drawingsError,
        drawings,
        task.i("work_order_id")
    )
}

/** 载入工单 orderId 的图纸到 drawings（载入期间 loadingDrawings 为 true，失败写 drawingsError）。 */
internal fun loadDrawings(
    scope: CoroutineScope,
    loadingDrawings: MutableState<Boolean>,
    drawingsError: MutableState<String>,
    drawings: SnapshotStateList<JSONObject>,
    orderId: Int
) {
    loadingDrawings.value = true
    drawingsError.value = ""
    scope.launch {
        val r = withContextIo(TaskDetailSheetFetchDrawings(orderId))
        loadingDrawings.value = false
        r.onFailure { drawingsError.value = readable(it) }.onSuccess {
            // Clearing before adding replaces the list rather than appending to it, so reloads
            // don't duplicate drawings; on failure the old list is kept.
            drawings.clear()
            drawings.addAll(it.a("items"))
        }
    }
}
