package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Callback object for a (String) -> Unit; forwards each value to setTitle.
 */
class TitleChanged(
    private val titleState: MutableState<String>
) : (String) -> Unit {

    override fun invoke(value: String) {
        setTitle(titleState, value)
    }
}
