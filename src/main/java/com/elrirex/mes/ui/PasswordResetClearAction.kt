/*
 * Resets the three password fields to empty strings and sets showPassword to true, so the form
 * starts blank and visible.
 */
package com.elrirex.mes.ui

import androidx.compose.runtime.MutableState

class PasswordResetClearAction(
    private val oldPwd: MutableState<String>,
    private val newPwd: MutableState<String>,
    private val newPwd2: MutableState<String>,
    private val showPassword: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        oldPwd.value = ""
        newPwd.value = ""
        newPwd2.value = ""
        showPassword.value = true
    }
}
