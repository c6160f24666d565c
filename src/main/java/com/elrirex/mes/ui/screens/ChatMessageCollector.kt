/*
 * Handles pushed events for the chat screen. An event of type chat that concerns the open
 * conversation triggers a full reload of the message list through onIo. A newer incoming message
 * then plays a sound, and in group mode the group is also marked read.
 */
package com.elrirex.mes.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.elrirex.mes.data.Session
import com.elrirex.mes.data.a
import com.elrirex.mes.data.i
import com.elrirex.mes.ui.components.NotificationHelper
import com.elrirex.mes.ui.components.onIo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

import org.json.JSONObject

internal class ChatMessageCollector(
    private val messages: SnapshotStateList<JSONObject>,
    private val scope: CoroutineScope,
    private val viewMode: MutableState<ChatViewMode>,
    private val peerId: MutableIntState,
    private val groupId: MutableIntState,
    private val ctx: Context
) : FlowCollector<JSONObject> {
    override suspend fun emit(value: JSONObject) {
        if (value.optString("type") != "chat") return
        // In private mode only messages from the peer to the current user count. In group mode
        // only messages in this group sent by someone else count.
        val belongs =
            value.a("items").any { item ->
                if (viewMode.value == ChatViewMode.PrivateChat) {
                    item.i("to_user_id") == Session.userId &&
                        item.i("from_user_id") == peerId.intValue
                } else {
                    item.i("group_id") == groupId.intValue &&
                        item.i("from_user_id") != Session.userId
                }
            }
        if (!belongs) return

        // Compares the newest id from other senders before and after the reload, using 0 when
        // there is none. Before 10 and after 12 plays the sound, while 10 and 10 does not.
        val prevLast = messages.lastOrNull { it.i("from_user_id") != Session.userId }?.i("id") ?: 0
        // A failed reload is swallowed and leaves the list unchanged.
        runCatching { onIo(ChatMessagesRefreshRequest(viewMode, peerId, groupId)) }.onSuccess { r ->
            val newMsgs = r.a("items")
            val newLast = newMsgs.lastOrNull { it.i("from_user_id") != Session.userId }?.i("id") ?: 0
            messages.clear()
            messages.addAll(newMsgs)
            if (newLast > prevLast) NotificationHelper.playMessageSound(ctx)
            if (viewMode.value == ChatViewMode.GroupChat) runCatching { onIo(GroupReadMarkRequest(groupId)) }
        }
    }
}
