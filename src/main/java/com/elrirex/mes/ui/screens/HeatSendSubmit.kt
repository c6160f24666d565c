/*
 * Sends the selected purchase-order items out for heat treatment in one server call and reports
 * the result. The selected ids are copied in order into a JSON array and posted with the supplier
 * id and the quantities object. Afterwards busy is cleared. A failure is stored in errorState and
 * also toasted.
 */
package com.elrirex.mes.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.elrirex.mes.data.Api
import com.elrirex.mes.ui.components.onIo
import com.elrirex.mes.ui.components.readable
import com.elrirex.mes.ui.components.toastShort
import org.json.JSONArray
import org.json.JSONObject

/**
 * Only clears busy, never sets it.
 */
internal suspend fun heatSendSubmit(
    selected: SnapshotStateList<Int>,
    quantities: JSONObject,
    poId: Int,
    supplierId: MutableState<String>,
    busy: MutableState<Boolean>,
    context: Context,
    errorState: MutableState<String?>,
    onDone: () -> Unit,
) {
    runCatching {
        onIo {
            val ids = JSONArray()
            selected.forEach { ids.put(it) }
            // A blank or non-numeric supplier id is sent as 0; for example "12" gives 12 and ""
            // gives 0.
            Api.post(
                "purchase_orders/$poId/heat_send",
                JSONObject()
                    .put("heat_supplier_id", supplierId.value.toIntOrNull() ?: 0)
                    .put("item_ids", ids)
                    .put("quantities", quantities),
            )
        }
    }.fold(
        onSuccess = {
            busy.value = false
            toastShort(context, "已发货热处理")
            onDone()
        },
        onFailure = {
            busy.value = false
            errorState.value = it.readable()
            toastShort(context, it.readable())
        },
    )
}
