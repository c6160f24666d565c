package com.elrirex.mes.ui

class LogoutDismissAction : () -> Unit {
    constructor(
        showLogout: androidx.compose.runtime.MutableState<Boolean>,
    ) {
        this.showLogout = showLogout
    }

    private val showLogout: androidx.compose.runtime.MutableState<Boolean>

    /**
     * This only hides the dialog, and no logout request is sent.
     */
    override fun invoke() {
        showLogout.value = false
    }
}
