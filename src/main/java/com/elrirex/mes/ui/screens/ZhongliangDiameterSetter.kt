/*
 * Writes each diameter edit into its state without parsing or checking it.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

// 直径变更
class ZhongliangDiameterSetter(
    private val diameter: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        diameter.value = it
    }
}
