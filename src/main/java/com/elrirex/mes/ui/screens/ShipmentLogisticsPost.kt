/*
 * Wraps a deferred POST of the body to shipments/{id}/logistics and returns the response JSON when
 * invoked.
 */
package com.elrirex.mes.ui.screens

import com.elrirex.mes.data.Api
import org.json.JSONObject

internal class ShipmentLogisticsPost(private val id: Int, private val body: JSONObject) : () -> JSONObject {
    override fun invoke(): JSONObject = Api.post("shipments/$id/logistics", body)
}
