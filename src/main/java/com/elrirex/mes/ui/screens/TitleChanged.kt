/*
 * Wraps the title state as a String callback, so invoking it replaces the stored title with the
 * given text unchanged.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

class TitleChanged(
    private val titleState: MutableState<String>
) : (String) -> Unit {

    override fun invoke(value: String) {
        setTitle(titleState, value)
    }
}

internal fun setTitle(state: MutableState<String>, value: String) { state.value = value }
