/*
 * Posts to a delete path that embeds target.i("id") and returns whatever Api.post yields.
 */
package com.elrirex.mes.ui.screens

import com.elrirex.mes.data.Api
import com.elrirex.mes.data.i
import org.json.JSONObject

internal class DeleteBomRequest(private val target: JSONObject) : () -> JSONObject? {
    override fun invoke(): JSONObject? = Api.post("boms/${target.i("id")}/delete")
}
