/*
 * Runs a named work order action as a POST to work_orders/{id}/{action}. It sets saving while the
 * request is in flight, reports the outcome by toast and bumps reload on success.
 */
package com.elrirex.mes.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.elrirex.mes.data.Api
import com.elrirex.mes.ui.components.readable
import com.elrirex.mes.ui.components.toastShort

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class WorkOrderActionRunner(
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val id: Int,
    private val context: Context,
    private val reload: MutableState<Int>,
) : (String) -> Unit {
    override fun invoke(action: String) {
        // This is set on the calling thread before launch, so the busy state is visible before the
        // request starts.
        saving.value = true
        scope.launch {
            // The action text goes into the path unchanged: for id 12 and action "start", the URL
            // is work_orders/12/start.
            val r = withContextIo { Api.post("work_orders/$id/$action") }
            saving.value = false
            r.onFailure { toastShort(context, readable(it)) }
                .onSuccess {
                    toastShort(context, "操作成功")
                    reload.value++
                }
        }
    }
}
