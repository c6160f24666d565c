package com.elrirex.mes.ui

/**
 * Copies each text field edit into the server password state.
 */
internal class ServerPasswordChangeAction(private val serverPassword: androidx.compose.runtime.MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        serverPassword.value = it
    }
}
