/*
 * Hides the logout prompt by clearing showLogout, without contacting the server.
 */
package com.elrirex.mes.ui

import androidx.compose.runtime.MutableState

class LogoutDismissAction(
    private val showLogout: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showLogout.value = false
    }
}
