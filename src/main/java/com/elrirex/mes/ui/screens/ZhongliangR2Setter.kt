/*
 * Writes each r2 edit into its state without parsing it.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

// r2 变更
class ZhongliangR2Setter(
    private val r2: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        r2.value = it
    }
}
