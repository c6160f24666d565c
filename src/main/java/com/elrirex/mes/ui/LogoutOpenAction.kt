package com.elrirex.mes.ui

class LogoutOpenAction : () -> Unit {
    constructor(
        showLogout: androidx.compose.runtime.MutableState<Boolean>,
    ) {
        this.showLogout = showLogout
    }

    private val showLogout: androidx.compose.runtime.MutableState<Boolean>

    override fun invoke() {
        // This only raises the flag, and LogoutConfirmAction does the logging out.
        showLogout.value = true
    }
}
