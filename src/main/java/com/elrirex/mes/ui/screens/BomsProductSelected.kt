/*
 * Keeps only the chosen picker option's id as the BOM's product id, and drops the rest of the
 * option.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

internal class BomsProductSelected(private val bomsProductId: MutableState<String>) : (PickerOption) -> Unit {
    override fun invoke(it: PickerOption) {
        bomsProductId.value = it.id
    }
}
