/*
 * Single-argument callback that writes each string it receives, unchanged, into totalLengthState,
 * replacing the previous value.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

internal class ZhongliangTotalLengthSetter(
    private val totalLengthState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        totalLengthState.value = it
    }
}
