/*
 * Requests "auth/me" through Api.get and returns the resulting JSONObject as a no-argument
 * function.
 */
package com.elrirex.mes.ui

import com.elrirex.mes.data.Api
import org.json.JSONObject

class AuthMeFetcher : () -> JSONObject {
    override fun invoke(): JSONObject {
        return Api.get("auth/me")
    }
}
