package com.elrirex.mes.ui

import androidx.compose.runtime.MutableState

class LogoutOpenAction : () -> Unit {
    constructor(
        showLogout: MutableState<Boolean>,
    ) {
        this.showLogout = showLogout
    }

    private val showLogout: MutableState<Boolean>

    override fun invoke() {
        // This only raises the flag, and LogoutConfirmAction does the logging out.
        showLogout.value = true
    }
}
