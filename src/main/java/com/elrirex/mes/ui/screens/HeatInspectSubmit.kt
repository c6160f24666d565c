/*
 * Submits one heat-treatment inspection result to the server in a coroutine and reports the
 * outcome with a toast. Invoking the submit object sets busy, runs the post off the main thread,
 * and clears busy on either outcome; only success also calls onDone. The hardness, disposition and
 * remark states are read when the request body is built, so edits made up to then are sent. The
 * two quantities are fixed when the object is created.
 */
package com.elrirex.mes.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.elrirex.mes.data.Api
import com.elrirex.mes.data.i
import com.elrirex.mes.ui.components.onIo
import com.elrirex.mes.ui.components.readable
import com.elrirex.mes.ui.components.toastShort
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class HeatInspectSubmit(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val target: JSONObject,
    private val check: Double,
    private val qualified: Double,
    private val poId: Int,
    private val hardnessReq: MutableState<String>,
    private val hardnessValue: MutableState<String>,
    private val hardnessResult: MutableState<String>,
    private val disposition: MutableState<String>,
    private val remark: MutableState<String>,
    private val context: Context,
    private val onDone: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Set before launching so the flag is already true when invoke returns; both fold branches
        // reset it.
        busy.value = true
        scope.launch {
            // Any exception thrown during the post becomes a failure whose readable() text is
            // toasted, rather than escaping the coroutine.
            runCatching {
                onIo {
                    // The item is identified by target's "id" field.
                    postHeatInspect(target, check, qualified, poId, hardnessReq, hardnessValue, hardnessResult, disposition, remark)
                }
            }.fold(
                onSuccess = {
                    busy.value = false
                    toastShort(context, "检验入库成功")
                    onDone()
                },
                onFailure = {
                    busy.value = false
                    toastShort(context, it.readable())
                },
            )
        }
    }
}

/** 热处理检验入库：一条明细的检验结果，合格数量由服务器入库。 */
private fun postHeatInspect(
    target: JSONObject,
    check: Double,
    qualified: Double,
    poId: Int,
    hardnessReq: MutableState<String>,
    hardnessValue: MutableState<String>,
    hardnessResult: MutableState<String>,
    disposition: MutableState<String>,
    remark: MutableState<String>,
): JSONObject = Api.post(
    "purchase_orders/$poId/heat_inspect",
    JSONObject()
        .put("item_id", target.i("id"))
        .put("check_qty", check)
        .put("qualified_qty", qualified)
        .put("hardness_req", hardnessReq.value)
        .put("hardness_value", hardnessValue.value)
        .put("hardness_result", hardnessResult.value)
        .put("disposition", disposition.value)
        .put("remark", remark.value),
)
