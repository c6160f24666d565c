package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Writes the text unchanged, with no trimming or validation here.
 */
private class BomsNameChanged(private val bomName: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        bomName.value = it
    }
}
