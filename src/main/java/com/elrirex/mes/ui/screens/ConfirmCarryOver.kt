/*
 * Accepts the carry-overs the user has picked for work order id. invoke checks the picked set and
 * raises saving, then in a coroutine posts each picked entry to the accept_wip endpoint. saving is
 * lowered once a result comes back, and only a success increments reload.
 */
package com.elrirex.mes.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.elrirex.mes.data.Api
import com.elrirex.mes.data.d
import com.elrirex.mes.data.i
import com.elrirex.mes.ui.components.readable
import com.elrirex.mes.ui.components.toastShort
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

internal class ConfirmCarryOver(
    private val c: Context,
    private val scope: CoroutineScope,
    private val wipPicked: MutableState<Set<Int>>,
    private val saving: MutableState<Boolean>,
    private val wipCarries: List<JSONObject>,
    private val id: Int,
    private val reload: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // An empty selection ends here with a toast, before saving is raised, so no request is
        // sent.
        if (wipPicked.value.isEmpty()) { toastShort(c, "请选择要承接的遗留"); return }
        saving.value = true
        scope.launch {
            // Only entries of wipCarries whose id is in the picked set are sent; for example, qty
            // 10 with used_qty 4 posts 6.
            val carries = JSONArray()
            // Each picked carry-over is accepted with its still unused quantity.
            wipCarries.filter { it.i("id") in wipPicked.value }.forEach { cr ->
                carries.put(JSONObject().put("id", cr.i("id"))
                    .put("qty", cr.d("qty") - cr.d("used_qty")))
            }
            val body = JSONObject().put("carries", carries)
            val r = withContextIo {
                Api.post("work_orders/$id/accept_wip", body)
            }
            // This is reset before r is inspected, so it clears on both the success and the
            // failure path.
            saving.value = false
            r.exceptionOrNull()?.let { toastShort(c, it.readable()) }
            r.onSuccess {
                toastShort(c, "已承接遗留，前道工序计划已扣减")
                reload.value++
            }
        }
    }
}
