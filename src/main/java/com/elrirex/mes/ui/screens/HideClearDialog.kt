/*
 * Dismiss action that closes the clear dialog without touching other state.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

internal class HideClearDialog(private val showClear: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showClear.value = false }
}
