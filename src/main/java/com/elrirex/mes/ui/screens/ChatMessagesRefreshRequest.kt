/*
 * Fetches the open conversation's messages, choosing the endpoint from the view mode when invoked.
 * Private chat queries by peer id, and any other mode reads the group's messages.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.elrirex.mes.data.Api

import org.json.JSONObject

internal class ChatMessagesRefreshRequest(
    private val viewMode: MutableState<ChatViewMode>,
    private val peerId: MutableIntState,
    private val groupId: MutableIntState
) : () -> JSONObject {
    override fun invoke(): JSONObject =
        if (viewMode.value == ChatViewMode.PrivateChat) {
            Api.get("messages", mapOf("peer_id" to peerId.intValue))
        } else {
            Api.get("groups/${groupId.intValue}/messages")
        }
}
