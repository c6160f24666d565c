package com.elrirex.mes.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 按指定方法（POST / PUT / DELETE）调用接口，结果或异常装进 Result。 */
object ApiClient {
    suspend fun api(path: String, method: String, body: JSONObject? = null): Result<JSONObject> = runCatching {
        withContext(Dispatchers.IO) {
            val content = body?.toString()?.toRequestBody("application/json; charset=utf-8".toMediaType())
            Api.execute(Api.request(path, emptyMap()).method(method, content).build())
        }
    }
}
