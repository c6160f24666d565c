/*
 * Loads one task into Compose state, then chains the drawings load for its work order. The class
 * bundles every state holder so the whole load can be passed as a no-argument callback. loadTask
 * sets loading, clears error and fetches the task in a coroutine, then lowers loading. On success
 * it stores the task and calls loadDrawings with its work_order_id. On failure it only writes
 * error, and the drawings state is left untouched.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.elrirex.mes.data.i
import com.elrirex.mes.ui.components.readable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class TaskDetailSheetLoadTask(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val taskId: Int,
    private val task: MutableState<JSONObject?>,
    private val loadingDrawings: MutableState<Boolean>,
    private val drawingsError: MutableState<String>,
    private val drawings: SnapshotStateList<JSONObject>
) : () -> Unit {
    override fun invoke() = loadTask(
        scope,
        loading,
        error,
        taskId,
        task,
        loadingDrawings,
        drawingsError,
        drawings
    )
}

/** 载入任务 taskId 到 task（载入期间 loading 为 true，失败写 error），成功后接着载入其工单的图纸。 */
internal fun loadTask(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    taskId: Int,
    task: MutableState<JSONObject?>,
    loadingDrawings: MutableState<Boolean>,
    drawingsError: MutableState<String>,
    drawings: SnapshotStateList<JSONObject>
) {
    loading.value = true
    error.value = ""
    scope.launch {
        val r = withContextIo(TaskDetailSheetFetchTask(taskId))
        loading.value = false
        r.onFailure { error.value = readable(it) }.onSuccess {
            task.value = it
            // The order id comes from the freshly fetched object, not from task.value.
            loadDrawings(scope, loadingDrawings, drawingsError, drawings, it.i("work_order_id"))
        }
    }
}
