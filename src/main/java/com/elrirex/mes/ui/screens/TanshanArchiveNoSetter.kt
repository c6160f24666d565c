/*
 * Single-argument callback that writes each string it receives, unchanged, into archiveNoState,
 * replacing the previous value.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

internal class TanshanArchiveNoSetter(
    private val archiveNoState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        archiveNoState.value = it
    }
}
