/*
 * Sets showLogout to true, the state that the dismiss and confirm actions clear.
 */
package com.elrirex.mes.ui

import androidx.compose.runtime.MutableState

class LogoutOpenAction(
    private val showLogout: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showLogout.value = true
    }
}
