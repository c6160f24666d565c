/*
 * Opens the drawings dialog for a work order and fills a shared snapshot list with that order's
 * drawings, which are fetched through withContextIo. The dialog opens at once while
 * loadingDrawings is still true.
 */
package com.elrirex.mes.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.elrirex.mes.data.a
import com.elrirex.mes.ui.components.readable
import com.elrirex.mes.ui.components.toastShort
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

internal class WorkOrderDrawingsAction(
    private val id: Int,
    private val scope: CoroutineScope,
    private val loadingDrawings: MutableState<Boolean>,
    private val drawings: SnapshotStateList<JSONObject>,
    private val context: Context,
    private val showDrawingsDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        loadDrawings(scope, loadingDrawings, drawings, context, id)
        // The dialog is shown right after loading starts rather than after it ends, so it appears
        // immediately and can reflect the loading flag.
        showDrawingsDialog.value = true
    }
}

/** 载入工单 id 的图纸到 drawings（载入期间 loadingDrawings 为 true），失败时提示。 */
internal fun loadDrawings(
    scope: CoroutineScope,
    loadingDrawings: MutableState<Boolean>,
    drawings: SnapshotStateList<JSONObject>,
    context: Context,
    id: Int,
) {
    loadingDrawings.value = true
    scope.launch {
        val r = withContextIo { DrawingsRequest(id)() }
        // The flag is reset before the result is handled, so a failure does not leave loading
        // stuck at true.
        loadingDrawings.value = false
        r.onFailure { toastShort(context, readable(it)) }.onSuccess {
            // Clearing first replaces the list instead of appending, so reopening does not
            // duplicate drawings. On failure the previous list is kept.
            drawings.clear()
            drawings.addAll(it.a("items"))
        }
    }
}
