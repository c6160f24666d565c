package com.elrirex.mes.ui

internal class ServerPasswordCheckAction(private val serverPassword: androidx.compose.runtime.MutableState<String>, private val showServer: androidx.compose.runtime.MutableState<Boolean>, private val showServerPrompt: androidx.compose.runtime.MutableState<Boolean>, private val serverError: androidx.compose.runtime.MutableState<String?>) : () -> Unit {
    override fun invoke() {
        // On a match, the server field is shown and the prompt closed. Otherwise the prompt stays
        // open with an error.
        if (serverPassword.value == "CHANGE_ME") {
            showServer.value = true; showServerPrompt.value = false
        } else {
            serverError.value = "密码错误"
        }
    }
}
