package com.elrirex.mes.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

private class WorkOrderDrawingsAction(
    private val id: Int,
    private val scope: CoroutineScope,
    private val loadingDrawings: MutableState<Boolean>,
    private val drawings: SnapshotStateList<JSONObject>,
    private val context: Context,
    private val showDrawingsDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The dialog opens as soon as loadDrawings returns, not after the drawings arrive.
        loadDrawings(scope, loadingDrawings, drawings, context, id)
        showDrawingsDialog.value = true
    }
}
