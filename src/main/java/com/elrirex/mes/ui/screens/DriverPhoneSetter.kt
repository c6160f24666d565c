/*
 * Adapts a Compose MutableState<String> into a (String) -> Unit callback; each call replaces the
 * held text outright.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

private fun setDriverPhone(state: MutableState<String>, value: String) { state.value = value }

internal class DriverPhoneSetter(private val state: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) = setDriverPhone(state, value)
}
