/*
 * Wraps one POST of body to resource as a deferred call that runs only when invoked.
 */
package com.elrirex.mes.ui.screens

import com.elrirex.mes.data.Api
import org.json.JSONObject

internal class PostResourceCall(
    private val resource: String,
    private val body: JSONObject,
) : () -> JSONObject {
    override fun invoke(): JSONObject = Api.post(resource, body)
}
