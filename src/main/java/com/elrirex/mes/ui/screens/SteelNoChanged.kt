/*
 * Wraps the steel-number state as a String callback, so each invocation writes the given text into
 * that state unchanged.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

class SteelNoChanged(
    private val steelNoState: MutableState<String>
) : (String) -> Unit {

    override fun invoke(value: String) {
        setSteelNo(steelNoState, value)
    }
}

/**
 * Stores every edit unchanged.
 */
internal fun setSteelNo(state: MutableState<String>, value: String) { state.value = value }
