/*
 * Posts a prepared message body; on success it clears the draft and reloads either the private
 * conversation and contacts or the group conversation and groups, depending on the current view
 * mode. Failures show a short toast instead of being thrown.
 */
package com.elrirex.mes.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.elrirex.mes.ui.components.onIo
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Sends the drafted message, then reloads the relevant conversation and list. */
internal class MessageSender(
    private val endpoint: String,
    private val body: JSONObject,
    private val draft: MutableState<String>,
    private val viewMode: MutableState<ChatViewMode>,
    private val scope: CoroutineScope,
    private val peerId: MutableIntState,
    private val messages: SnapshotStateList<JSONObject>,
    private val contacts: SnapshotStateList<JSONObject>,
    private val error: MutableState<String>,
    private val groupId: MutableIntState,
    private val groups: SnapshotStateList<JSONObject>,
    private val ctx: Context
) {
    suspend fun send() {
        runCatching { onIo(PostRequest(endpoint, body)) }.onSuccess {
            draft.value = ""
            // Any mode other than PrivateChat is treated as group chat.
            if (viewMode.value == ChatViewMode.PrivateChat) {
                loadPrivateConversation(scope, peerId, messages)
                loadContacts(scope, contacts, error)
            } else {
                loadGroupConversation(scope, groupId, messages)
                loadGroups(scope, groups, error)
            }
        }.onFailure {
            // Uses fixed text when the exception has no message, and the draft is not cleared, so
            // it can be sent again.
            Toast.makeText(ctx, it.message ?: "发送失败", Toast.LENGTH_SHORT).show()
        }
    }
}
