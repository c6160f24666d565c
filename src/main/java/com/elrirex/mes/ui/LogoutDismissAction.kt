package com.elrirex.mes.ui

import androidx.compose.runtime.MutableState

class LogoutDismissAction : () -> Unit {
    constructor(
        showLogout: MutableState<Boolean>,
    ) {
        this.showLogout = showLogout
    }

    private val showLogout: MutableState<Boolean>

    /**
     * This only hides the dialog, and no logout request is sent.
     */
    override fun invoke() {
        showLogout.value = false
    }
}
