/*
 * Copies each received string into the flawRemark state, overwriting its previous value.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

internal class FlawRemarkCallback(
    private val flawRemark: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        flawRemark.value = value
    }
}
