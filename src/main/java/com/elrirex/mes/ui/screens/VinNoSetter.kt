/*
 * Adapts a Compose MutableState<String> into a (String) -> Unit callback; each call replaces the
 * held text.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

private fun setVinNo(state: MutableState<String>, value: String) { state.value = value }

internal class VinNoSetter(private val state: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) = setVinNo(state, value)
}
