/*
 * Callback that hides the server prompt by setting its shared visibility state to false.
 */
package com.elrirex.mes.ui

import androidx.compose.runtime.MutableState

internal class HideServerPromptAction(private val showServerPrompt: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showServerPrompt.value = false
    }
}
