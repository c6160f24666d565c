/*
 * Sends a GET to a path that embeds row.i("id") and returns Api.get's JSON result.
 */
package com.elrirex.mes.ui.screens

import com.elrirex.mes.data.Api
import com.elrirex.mes.data.i
import org.json.JSONObject

private class OpenBomRequest(private val row: JSONObject) : () -> JSONObject? {
    override fun invoke(): JSONObject? = Api.get("boms/${row.i("id")}")
}
