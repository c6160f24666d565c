/*
 * Sends a login request after pointing Api at the given base URL and clearing any stored token,
 * with any thrown failure wrapped in the Result.
 */
package com.elrirex.mes.ui

import com.elrirex.mes.data.Api
import org.json.JSONObject

internal suspend fun loginRequest(base: String, account: String, pwd: String, deptId: Int?): Result<JSONObject> = runCatching {
    Api.baseUrl = base; Api.token = null
    val body = JSONObject().put("username", account).put("password", pwd)
    // A null, zero or negative id leaves dept_id out of the body.
    if (deptId != null && deptId > 0) body.put("dept_id", deptId)
    Api.post("auth/login", body)
}
