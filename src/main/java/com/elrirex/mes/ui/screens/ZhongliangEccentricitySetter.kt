/*
 * Stores eccentricity text as typed, and it is subtracted in the crank height.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

// 偏心距变更
class ZhongliangEccentricitySetter(
    private val eccentricity: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        eccentricity.value = it
    }
}
