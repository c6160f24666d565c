/*
 * Holds a product until invoked, then posts to its delete path and returns the JSONObject from
 * Api.post; constructing it sends nothing.
 */
package com.elrirex.mes.ui.screens

import com.elrirex.mes.data.Api
import com.elrirex.mes.data.i
import org.json.JSONObject

internal class ProductsScreenDeleteRequest(
    private val removeTarget: JSONObject
) : () -> JSONObject {
    override fun invoke(): JSONObject = Api.post("products/${removeTarget.i("id")}/delete")
}
