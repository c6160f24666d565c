/*
 * Loads the open conversation's messages. Mode, peer and group are read at call time, so private
 * chat filters by peer id and every other mode uses the group endpoint.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.elrirex.mes.data.Api

import org.json.JSONObject

internal class ChatMessagesRequest(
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
