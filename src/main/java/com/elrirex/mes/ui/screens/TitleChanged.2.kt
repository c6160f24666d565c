package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Stores every edit unchanged, so an empty title is kept too.
 */
private class TitleChanged(private val title: MutableState<String>) : (String) -> Unit {
    override fun invoke(v: String) {
        title.value = v
    }
}
