/*
 * Calls Api.get for "drawings", with orderId sent as work_order_id, and returns its JSONObject.
 */
package com.elrirex.mes.ui.screens

import com.elrirex.mes.data.Api

import org.json.JSONObject

internal class DrawingsRequest(val orderId: Int) : () -> JSONObject {
    override fun invoke(): JSONObject = Api.get("drawings", mapOf("work_order_id" to orderId))
}
