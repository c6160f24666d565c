package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Wraps the screen state so the reload can be passed around as a plain no-argument callback;
 * invoking it forwards everything, including the drawing state, to loadTask.
 */
private class TaskDetailSheetLoadTask(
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
