/*
 * Turns a JSONObject event flow into a Compose counter: each chat-typed event increments the
 * shared int state.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

/** Bumps [tick] whenever a chat event arrives. */
internal class ChatTickCollector(
    private val tick: MutableIntState
) : FlowCollector<JSONObject> {
    override suspend fun emit(event: JSONObject) {
        // Events of any other type are ignored.
        if (event.optString("type") == "chat") tick.intValue += 1
    }
}
