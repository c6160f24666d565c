/*
 * Switches the chat screen to a private conversation with one contact by setting the peer id and
 * then the view mode.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.elrirex.mes.data.getIntOrDefault
import org.json.JSONObject

/** Opens the private chat with contact [c]. */
internal class OpenPrivateChat(
    private val c: JSONObject,
    private val peerId: MutableIntState,
    private val viewMode: MutableState<ChatViewMode>
) : () -> Unit {
    override fun invoke() {
        // A contact without an id gets getIntOrDefault's fallback value.
        peerId.intValue = c.getIntOrDefault("id")
        viewMode.value = ChatViewMode.PrivateChat
    }
}
