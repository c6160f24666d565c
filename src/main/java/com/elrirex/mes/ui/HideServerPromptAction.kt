package com.elrirex.mes.ui

/**
 * Closes the server password prompt; entered text and any error are kept.
 */
internal class HideServerPromptAction(private val showServerPrompt: androidx.compose.runtime.MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showServerPrompt.value = false
    }
}
