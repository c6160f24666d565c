/*
 * Records the chosen picker option's id as the supplier, which submit requires to be non-blank.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

internal class SupplierPickAction(
    private val supplierIdState: MutableState<String>
) : (PickerOption) -> Unit {

    override fun invoke(it: PickerOption) {
        supplierIdState.value = it.id
    }
}
