/*
 * Posts the given JSON body to the boms endpoint and returns Api.post's result.
 */
package com.elrirex.mes.ui.screens

import com.elrirex.mes.data.Api
import org.json.JSONObject

private class SubmitBomRequest(private val body: JSONObject) : () -> JSONObject? {
    override fun invoke(): JSONObject? = Api.post("boms", body)
}
