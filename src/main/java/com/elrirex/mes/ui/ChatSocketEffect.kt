/*
 * Starts ChatSocket each time the disposable effect runs and returns a result whose dispose stops
 * it, so the socket lives only while the effect is active.
 */
package com.elrirex.mes.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.elrirex.mes.data.ChatSocket

class ChatSocketEffect : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(disposableEffectScope: DisposableEffectScope): DisposableEffectResult {
        ChatSocket.start()
        return object : DisposableEffectResult {
            override fun dispose() {
                // Pairs with the start call above, giving one stop for each start.
                ChatSocket.stop()
            }
        }
    }
}
