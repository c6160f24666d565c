/*
 * Adapts a Compose MutableState<String> into a (String) -> Unit callback; each call replaces the
 * stored value.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

private fun setDriverName(state: MutableState<String>, value: String) { state.value = value }

internal class DriverNameSetter(private val state: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) = setDriverName(state, value)
}
