/*
 * Single-argument callback that writes each string it receives, unchanged, into remarkState,
 * replacing the previous value.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

internal class TanshanRemarkSetter(
    private val remarkState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        remarkState.value = it
    }
}
