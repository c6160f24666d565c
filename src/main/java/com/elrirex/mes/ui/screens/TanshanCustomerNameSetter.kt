/*
 * Single-argument callback that writes each string it receives, unchanged, into customerNameState,
 * replacing the previous value.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

internal class TanshanCustomerNameSetter(
    private val customerNameState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        customerNameState.value = it
    }
}
