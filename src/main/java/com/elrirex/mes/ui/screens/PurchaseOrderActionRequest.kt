/*
 * Sends a POST for a named purchase-order action and returns the server's JSON reply; it is used
 * as a zero-argument function.
 */
package com.elrirex.mes.ui.screens

import com.elrirex.mes.data.Api
import com.elrirex.mes.data.a
import com.elrirex.mes.data.i
import com.elrirex.mes.ui.components.ApiController
import org.json.JSONArray
import org.json.JSONObject

internal class PurchaseOrderActionRequest(
    private val api: ApiController,
    private val action: String,
    private val id: Int
) : () -> JSONObject {
    override fun invoke(): JSONObject {
        val body = JSONObject()
        val detail = api.state.data
        // Batch actions apply to every item of the order
        if (action == "heat_send" || action == "heat_done" || action == "receive_stock") {
            val ids = JSONArray()
            // Item ids come from the detail held in the controller's state at call time, so the
            // request carries whichever items were last loaded.
            detail.a("items").forEach { ids.put(it.i("id")) }
            body.put("item_ids", ids)
        }
        return Api.post("purchase_orders/$id/$action", body)
    }
}
