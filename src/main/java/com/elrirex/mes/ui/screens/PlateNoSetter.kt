/*
 * Adapts a Compose MutableState<String> into a (String) -> Unit callback; each call overwrites the
 * held text.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

private fun setPlateNo(state: MutableState<String>, value: String) { state.value = value }

internal class PlateNoSetter(private val state: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) = setPlateNo(state, value)
}
