/*
 * Posts a release request for work order id with the chosen routing id, via withContextIo. When
 * the call returns, it clears saving and shows the result in a short toast. On success it also
 * closes the release dialog and bumps reload.
 */
package com.elrirex.mes.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.elrirex.mes.data.Api
import com.elrirex.mes.ui.components.readable
import com.elrirex.mes.ui.components.toastShort

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** 生产下发协程：ReleaseRoutingClick 启动它，执行 releaseWorkOrder。 */
internal fun ReleaseRoutingCoroutine(
    releaseRoutingId: MutableState<String>,
    id: Int,
    saving: MutableState<Boolean>,
    context: Context,
    showReleaseDialog: MutableState<Boolean>,
    reload: MutableState<Int>,
): suspend CoroutineScope.() -> Unit = { releaseWorkOrder(releaseRoutingId, id, saving, context, showReleaseDialog, reload) }

private suspend fun releaseWorkOrder(
    releaseRoutingId: MutableState<String>,
    id: Int,
    saving: MutableState<Boolean>,
    context: Context,
    showReleaseDialog: MutableState<Boolean>,
    reload: MutableState<Int>,
) {
    // A routing id that is not a number is sent as 0
    val body = JSONObject().put("routing_id", releaseRoutingId.value.toIntOrNull() ?: 0)
    val r = withContextIo {
        Api.post("work_orders/$id/release", body)
    }
    // This is cleared before either branch runs, so the busy state ends whether the request failed
    // or succeeded.
    saving.value = false
    r.onFailure { toastShort(context, readable(it)) }.onSuccess {
        toastShort(context, "工单已下发车间")
        showReleaseDialog.value = false
        // Each success gives reload a new value (for example 3 becomes 4), so anything keyed on it
        // sees a change.
        reload.value++
    }
}
