/*
 * Stores each new text value into the shared keyword state, replacing the previous one.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

internal class KeywordUpdateAction(
    private val keyword: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        keyword.value = value
    }
}
