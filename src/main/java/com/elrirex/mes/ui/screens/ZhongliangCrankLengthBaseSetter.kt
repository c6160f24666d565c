/*
 * Stores each edit of the crank length base text unparsed, with no check.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

// 曲轴长度基数变更
class ZhongliangCrankLengthBaseSetter(
    private val crankLengthBase: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        crankLengthBase.value = it
    }
}
