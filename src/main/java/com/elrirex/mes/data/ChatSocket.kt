package com.elrirex.mes.data

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/** 服务器推送（WebSocket，带 token）：每条消息是一个 JSON 事件，如 {type: "chat", items: [...]}。 */
object ChatSocket {
    private val client = OkHttpClient.Builder().pingInterval(30, TimeUnit.SECONDS).build()
    private val flow = MutableSharedFlow<JSONObject>(extraBufferCapacity = 64)
    val events: SharedFlow<JSONObject> = flow
    @Volatile private var socket: WebSocket? = null

    fun start() {
        if (socket != null || Api.token.isNullOrBlank()) return
        socket = client.newWebSocket(Request.Builder().url(Api.fileUrl("ws")).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                runCatching { JSONObject(text) }.onSuccess { flow.tryEmit(it) }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) {
                if (socket === webSocket) socket = null
            }
        })
    }

    fun stop() {
        socket?.close(1000, null)
        socket = null
    }
}
