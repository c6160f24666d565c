/*
 * Single-argument callback that writes each string it receives, unchanged, into modelState,
 * replacing the previous value.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

internal class TanshanModelSetter(
    private val modelState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        modelState.value = it
    }
}
