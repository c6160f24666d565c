/*
 * Wraps the model state as a String callback, so each invocation writes the new text into that
 * state as-is.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

class ModelChanged(
    private val modelState: MutableState<String>
) : (String) -> Unit {

    override fun invoke(value: String) {
        setModel(modelState, value)
    }
}

/**
 * Stores every edit unchanged.
 */
internal fun setModel(state: MutableState<String>, value: String) { state.value = value }
