/*
 * Single-argument callback that writes each string it receives, unchanged, into statusState,
 * replacing the previous value.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

internal class TanshanStatusSetter(
    private val statusState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        statusState.value = it
    }
}
