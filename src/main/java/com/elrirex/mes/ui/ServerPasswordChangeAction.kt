/*
 * Text-change callback that writes each new value of the server password field into shared state.
 */
package com.elrirex.mes.ui

import androidx.compose.runtime.MutableState

internal class ServerPasswordChangeAction(private val serverPassword: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        serverPassword.value = it
    }
}
