package com.elrirex.mes.ui.screens

internal class SupplierPickAction(
    private val supplierIdState: androidx.compose.runtime.MutableState<String>
) : (PickerOption) -> Unit {

    override fun invoke(it: PickerOption) {
        // A blank id makes the submit action stop at its supplier check.
        supplierIdState.value = it.id
    }
}
