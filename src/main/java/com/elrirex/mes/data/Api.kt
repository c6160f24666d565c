/*
 * Synchronous HTTP client built on one shared OkHttp instance. Every call turns a command and its
 * parameters into a URL through endpoint and request, which also attach the bearer token, and then
 * sends it. JSON calls pass through execute, which turns network, empty-body, parse and
 * failure-flag errors into ApiException and returns only the "data" object. Byte calls pass
 * through rawBytes instead, which judges success by HTTP status. The shared state is baseUrl and
 * token, which callers set before requesting, and every call blocks its thread until a response
 * arrives or a timeout expires.
 */
package com.elrirex.mes.data

import android.util.Log
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * 服务器接口客户端。
 * 浏览器可直接打开的附件/图片也走同一地址（再带上 token）。
 */
object Api {
    /**
     * All calls share these timeouts: 20 s to connect, and 90 s for each read or write, which
     * leaves room for large uploads and downloads.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(90, TimeUnit.SECONDS)
        .build()

    /**
     * Both fields are volatile and are read again on every call, so a new value is used by the
     * next request on any thread.
     */
    @Volatile var baseUrl: String = ""   // 形如 http://host/api
    @Volatile var token: String? = null

    fun normalizeBase(input: String): String {
        var url = input.trim().ifEmpty { "" }
        if (!url.startsWith("http://") && !url.startsWith("https://")) url = "http://$url"
        url = url.trimEnd(*charArrayOf()).replace(Regex(""), "")
        if (!url.endsWith("/api")) url += "/api"
        return url
    }

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * Adds /index.php unless the base already ends with it, then appends the URL-encoded command.
     * Because of that encoding, a "/" inside cmd arrives as %2F rather than as a path separator.
     */
    private fun endpoint(cmd: String): String {
        val base = baseUrl.trimEnd(*charArrayOf())
        val php = if (base.endsWith("index.php")) base else "$base/index.php"
        return php + "" + encode(cmd.trim(*charArrayOf()))
    }

    /**
     * The token travels as a query parameter rather than a header. A non-null extraToken replaces
     * the stored token, and when both are null the token value is sent empty.
     */
    fun fileUrl(path: String, extraToken: String? = null): String =
        endpoint(path) + "&token=" + encode(extraToken ?: token.orEmpty())

    /**
     * Parameters with null values are left out and the others are written via toString. The token
     * is always appended last.
     */
    fun fileUrl(path: String, params: Map<String, Any?>, extraToken: String? = null): String {
        val sb = StringBuilder(endpoint(path))
        for ((k, v) in params) {
            if (v == null) continue
            sb.append('&').append(encode(k)).append('=').append(encode(v.toString()))
        }
        sb.append("&token=").append(encode(extraToken ?: token.orEmpty()))
        return sb.toString()
    }

    /**
     * Returns a builder so each caller picks the HTTP method. The Authorization header is added
     * only when token is non-null and not blank, and null-valued parameters are dropped from the
     * query.
     */
    internal fun request(cmd: String, params: Map<String, Any?>): Request.Builder {
        val sb = StringBuilder(endpoint(cmd))
        for ((k, v) in params) {
            if (v == null) continue
            sb.append('&').append(encode(k)).append('=').append(encode(v.toString()))
        }
        return Request.Builder().url(sb.toString()).also { b ->
            token?.takeIf { it.isNotBlank() }?.let { b.header("Authorization", "Bearer $it") }
        }
    }

    /**
     * The HTTP status is not checked here: success is decided by the JSON body. A missing body,
     * unparsable text (quoted up to 120 characters, with newlines flattened) or a false flag each
     * raise ApiException, the last one using the body's "error" text or else the status code. A
     * missing or non-object "data" yields an empty object.
     */
    internal fun execute(req: Request): JSONObject {
        val resp = try {
            client.newCall(req).execute()
        } catch (e: IOException) {
            throw ApiException("无法连接服务器，请检查网络和服务器地址（" + (e.message ?: "") + "")
        }
        // use closes the response on every path, including each throw below.
        resp.use {
            val text = it.body?.string().orEmpty()
            if (text.isBlank()) {
                throw ApiException("服务器无响应（HTTP ${it.code}")
            }
            val json = try {
                JSONObject(text)
            } catch (e: Exception) {
                throw ApiException("${it.code}" + text.take(120).replace("\n", " "))
            }
            if (!json.optBoolean("", false)) {
                throw ApiException(json.optString("error").ifBlank { "${it.code}" })
            }
            return json.optJSONObject("data") ?: JSONObject()
        }
    }

    /**
     * Only the "options" command logs its response, and it logs just the key names and the text
     * length.
     */
    fun get(path: String, params: Map<String, Any?> = emptyMap()): JSONObject = execute(request(path, params).get().build()).also {
        if (path == "options") {
            Log.d("ElriRexApi", "options response keys=${it.keys().asSequence().joinToString()} length=${it.toString().length}")
        }
    }

    /**
     * Sends the body as UTF-8 JSON with no query parameters besides the token header.
     */
    fun post(path: String, body: JSONObject = JSONObject()): JSONObject {
        val req = request(path, emptyMap())
            .post(body.toString().toRequestBody(JSON_MIME.toMediaType()))
            .build()
        return execute(req)
    }

    fun postForm(path: String, fields: Map<String, String>): JSONObject {
        // Keys and values are URL-encoded pairs joined by "&", so {"a": "x y"} is sent as "a=x+y".
        val form = fields.entries.joinToString("&") { (k, v) -> encode(k) + "=" + encode(v) }
        val req = request(path, emptyMap())
            .post(form.toRequestBody("application/x-www-form-urlencoded; charset=utf-8".toMediaType()))
            .build()
        return execute(req)
    }

    /**
     * Text fields are added before the file part, and a blank mime falls back to
     * application/octet-stream. The result is read through execute like any JSON call.
     */
    fun upload(
        path: String,
        bytes: ByteArray,
        fileName: String,
        mime: String,
        fields: Map<String, String> = emptyMap(),
        fileField: String = "file",
    ): JSONObject {
        val mb = MultipartBody.Builder().setType(MultipartBody.FORM)
        for ((k, v) in fields) mb.addFormDataPart(k, v)
        val media = if (mime.isBlank()) "application/octet-stream" else mime
        mb.addFormDataPart(fileField, fileName, bytes.toRequestBody(media.toMediaType()))
        return execute(request(path, emptyMap()).post(mb.build()).build())
    }

    /**
     * Each Triple is (bytes, fileName, mime), and every file goes under the same part name
     * files[]. An empty list sends the fields alone.
     */
    fun uploadFiles(
        path: String,
        files: List<Triple<ByteArray, String, String>>,
        fields: Map<String, String> = emptyMap(),
    ): JSONObject {
        val mb = MultipartBody.Builder().setType(MultipartBody.FORM)
        for ((k, v) in fields) mb.addFormDataPart(k, v)
        for ((bytes, fileName, mime) in files) {
            val media = if (mime.isBlank()) "application/octet-stream" else mime
            mb.addFormDataPart("files[]", fileName, bytes.toRequestBody(media.toMediaType()))
        }
        return execute(request(path, emptyMap()).post(mb.build()).build())
    }

    /** 取二进制数据 */
    fun dataBytes(path: String, params: Map<String, Any?> = emptyMap()): ByteArray =
        rawBytes(request(path, params).get().build(), "")

    /**
     * Returns the raw body instead of the JSON envelope, so the server's failure flag is not
     * examined here.
     */
    fun postBytes(path: String, body: JSONObject = JSONObject()): ByteArray {
        val req = request(path, emptyMap())
            .post(body.toString().toRequestBody(JSON_MIME.toMediaType()))
            .build()
        return rawBytes(req, "")
    }

    /**
     * Unlike execute, success here means an HTTP 2xx status, and a missing body becomes an empty
     * array. On failure the body is tried as JSON for an "error" message, and otherwise the
     * message falls back to the label plus the status code.
     */
    private fun rawBytes(req: Request, label: String): ByteArray {
        val resp = try {
            client.newCall(req).execute()
        } catch (e: IOException) {
            throw ApiException(label + "" + (e.message ?: "") + "")
        }
        resp.use {
            val data = it.body?.bytes() ?: ByteArray(0)
            if (!it.isSuccessful) {
                val maybe = try {
                    JSONObject(String(data, Charsets.UTF_8)).optString("error")
                } catch (e: Exception) {
                    ""
                }
                throw ApiException(maybe.ifBlank { label + "（HTTP ${it.code}" })
            }
            return data
        }
    }

    private const val JSON_MIME = "application/json; charset=utf-8"
}
