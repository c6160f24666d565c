/*
 * Fetches one work order's drawings with Api.get, passing the order id as work_order_id.
 */
package com.elrirex.mes.ui.screens

import com.elrirex.mes.data.Api
import org.json.JSONObject

internal class TaskDetailSheetFetchDrawings(private val orderId: Int) : () -> JSONObject {
    override fun invoke(): JSONObject = Api.get("drawings", mapOf("work_order_id" to orderId))
}
