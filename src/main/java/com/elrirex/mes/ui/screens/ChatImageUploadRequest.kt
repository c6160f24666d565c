/*
 * Uploads a picked image as a chat message. The flag given at construction picks the endpoint: the
 * private messages send endpoint or the current group's send endpoint. The trimmed draft text goes
 * along as the content field.
 */
package com.elrirex.mes.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.elrirex.mes.data.Api

import org.json.JSONObject

internal class ChatImageUploadRequest(
    private val ctx: Context,
    private val uri: Uri,
    private val isPrivate: Boolean,
    private val groupId: MutableIntState,
    private val peerId: MutableIntState,
    private val draft: MutableState<String>
) : () -> JSONObject {
    override fun invoke(): JSONObject {
        // A null result from readUri aborts with an IllegalStateException before any request is
        // made.
        val (bytes, name, mime) = ctx.readUri(uri) ?: throw IllegalStateException("读取图片失败")
        val path = if (isPrivate) "messages/send" else "groups/${groupId.intValue}/send"
        val fields =
            if (isPrivate) {
                mapOf("to_user_id" to peerId.intValue.toString(), "content" to draft.value.trim())
            } else {
                mapOf("content" to draft.value.trim())
            }
        return Api.upload(path, bytes, name, mime, fields, "image")
    }
}
