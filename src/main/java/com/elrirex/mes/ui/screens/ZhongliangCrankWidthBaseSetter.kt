/*
 * Writes each new crank width base text into its state without parsing it.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

// 曲轴宽度基数变更
class ZhongliangCrankWidthBaseSetter(
    private val crankWidthBase: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        crankWidthBase.value = it
    }
}
