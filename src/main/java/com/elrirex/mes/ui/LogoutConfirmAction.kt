/*
 * Confirms logout by hiding the prompt at once, then posting "auth/logout" on the IO helper inside
 * the given scope, and finally calling onLoggedOut.
 */
package com.elrirex.mes.ui

import androidx.compose.runtime.MutableState
import com.elrirex.mes.data.Api
import com.elrirex.mes.ui.components.onIo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LogoutConfirmAction(
    private val scope: CoroutineScope,
    private val showLogout: MutableState<Boolean>,
    private val onLoggedOut: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Cleared before launching, so the prompt closes without waiting for the request.
        showLogout.value = false
        scope.launch {
            // The local logout goes ahead even when the server call fails.
            runCatching { onIo { Api.post("auth/logout") } }
            // Reached only after the runCatching block returns, whether the post succeeded or
            // threw.
            onLoggedOut()
        }
    }
}
