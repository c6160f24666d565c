/*
 * Writes each new adjustment quantity text into the shared adjustQty state.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

internal class MaterialsAdjustQtySetter(
    private val adjustQty: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) { adjustQty.value = value }
}
