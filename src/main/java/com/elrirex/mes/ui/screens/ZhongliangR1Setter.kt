/*
 * Writes each r1 edit into its state without parsing it.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

// r1 变更
class ZhongliangR1Setter(
    private val r1: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        r1.value = it
    }
}
