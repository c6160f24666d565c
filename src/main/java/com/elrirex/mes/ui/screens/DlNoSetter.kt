/*
 * Adapts a Compose MutableState<String> into a (String) -> Unit callback; each call overwrites the
 * held text.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

private fun setDlNo(state: MutableState<String>, value: String) { state.value = value }

internal class DlNoSetter(private val state: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) = setDlNo(state, value)
}
