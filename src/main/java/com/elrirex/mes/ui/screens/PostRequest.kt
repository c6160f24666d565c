package com.elrirex.mes.ui.screens

import com.elrirex.mes.data.Api
import org.json.JSONObject

/** Posts the outgoing message body to [endpoint]. */
internal class PostRequest(
    private val endpoint: String,
    private val body: JSONObject
) : () -> JSONObject {
    /**
     * Errors propagate to the caller; MessageSender catches them with runCatching.
     */
    override fun invoke(): JSONObject = Api.post(endpoint, body)
}
