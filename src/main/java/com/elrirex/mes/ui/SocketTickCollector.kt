package com.elrirex.mes.ui

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

class SocketTickCollector(
    private val socketTick: MutableIntState,
) : FlowCollector<JSONObject> {
    // Each incoming socket message bumps the tick so dependent state refreshes.
    override suspend fun emit(value: JSONObject) {
        // The payload is ignored and only the count changes. Three messages take the tick from 0
        // to 3.
        socketTick.intValue = socketTick.intValue + 1
    }
}
