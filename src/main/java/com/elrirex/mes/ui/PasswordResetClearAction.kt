package com.elrirex.mes.ui

class PasswordResetClearAction : () -> Unit {
    constructor(
        oldPwd: androidx.compose.runtime.MutableState<String>,
        newPwd: androidx.compose.runtime.MutableState<String>,
        newPwd2: androidx.compose.runtime.MutableState<String>,
        showPassword: androidx.compose.runtime.MutableState<Boolean>,
    ) {
        this.oldPwd = oldPwd
        this.newPwd = newPwd
        this.newPwd2 = newPwd2
        this.showPassword = showPassword
    }

    private val oldPwd: androidx.compose.runtime.MutableState<String>
    private val newPwd: androidx.compose.runtime.MutableState<String>
    private val newPwd2: androidx.compose.runtime.MutableState<String>
    private val showPassword: androidx.compose.runtime.MutableState<Boolean>

    override fun invoke() {
        // All three fields are emptied before showPassword is set, so earlier input never
        // reappears.
        oldPwd.value = ""
        newPwd.value = ""
        // newPwd2 is cleared too, so a stale confirmation cannot match a new password.
        newPwd2.value = ""
        showPassword.value = true
    }
}
