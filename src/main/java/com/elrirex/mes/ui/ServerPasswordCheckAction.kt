/*
 * Confirm callback for the server prompt: a password equal to the fixed value shows the server
 * setting and closes the prompt, while any other input keeps it open and sets an error.
 */
package com.elrirex.mes.ui

import androidx.compose.runtime.MutableState

internal class ServerPasswordCheckAction(private val serverPassword: MutableState<String>, private val showServer: MutableState<Boolean>, private val showServerPrompt: MutableState<Boolean>, private val serverError: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        if (serverPassword.value == "CHANGE_ME") {
            showServer.value = true; showServerPrompt.value = false
        } else {
            serverError.value = "密码错误"
        }
    }
}
