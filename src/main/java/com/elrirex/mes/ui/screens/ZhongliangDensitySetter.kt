/*
 * Stores density text as typed, and the calculation parses it and matches it for the material.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

// 密度变更
class ZhongliangDensitySetter(
    private val density: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        density.value = it
    }
}
