/*
 * A callable that POSTs the stored body to "products" and returns the reply JSON.
 */
package com.elrirex.mes.ui.screens

import com.elrirex.mes.data.Api
import org.json.JSONObject

class ProductsSubmitRequest(private val body: JSONObject) : () -> JSONObject {
    override fun invoke(): JSONObject = Api.post("products", body)
}
