/*
 * Posts body to work_orders/{id}/change_routing with Api.post and returns the response JSON.
 */
package com.elrirex.mes.ui.screens

import com.elrirex.mes.data.Api
import org.json.JSONObject

private class WorkOrderDetailChangeRouting(
    private val id: Int,
    private val body: JSONObject
) : () -> JSONObject {
    override fun invoke(): JSONObject = Api.post("work_orders/$id/change_routing", body)
}
