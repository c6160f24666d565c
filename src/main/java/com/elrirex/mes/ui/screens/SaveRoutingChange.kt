/*
 * Posts the routing held in changeRoutingId to work order id's change_routing endpoint from a
 * coroutine in scope, with saving raised during the request. Success closes the dialog via
 * showChangeRouting and increments reload. Failure leaves the dialog open and toasts the error.
 */
package com.elrirex.mes.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.elrirex.mes.data.Api
import com.elrirex.mes.ui.components.readable
import com.elrirex.mes.ui.components.toastShort
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Saves the routing picked in the change-routing dialog; the server then regenerates the process tasks.
internal class SaveRoutingChange(
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val changeRoutingId: MutableState<String>,
    private val id: Int,
    private val context: Context,
    private val showChangeRouting: MutableState<Boolean>,
    private val reload: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        saving.value = true
        scope.launch {
            // A blank or non-numeric id is sent as 0 instead of stopping the request; for example,
            // "12" sends 12 and "" sends 0.
            val body = JSONObject().put("routing_id", changeRoutingId.value.toIntOrNull() ?: 0)
            val r = withContextIo {
                Api.post("work_orders/$id/change_routing", body)
            }
            saving.value = false
            r.exceptionOrNull()?.let { toastShort(context, it.readable()) }
            r.onSuccess {
                toastShort(context, "工艺路线已修改，工序任务已重新生成")
                showChangeRouting.value = false
                reload.value++
            }
        }
    }
}
