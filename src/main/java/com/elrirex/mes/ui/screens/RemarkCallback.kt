/*
 * Stores each received string into the remark state, replacing its prior value.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

internal class RemarkCallback(
    private val remark: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        remark.value = it
    }
}
