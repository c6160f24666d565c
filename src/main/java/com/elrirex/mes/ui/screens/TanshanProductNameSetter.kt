/*
 * Single-argument callback that writes each string it receives, unchanged, into productNameState,
 * replacing the previous value.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

internal class TanshanProductNameSetter(
    private val productNameState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        productNameState.value = it
    }
}
