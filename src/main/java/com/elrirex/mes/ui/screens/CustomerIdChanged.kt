/*
 * Wraps the customer-id state as a picker callback, so invoking it with a PickerOption stores that
 * option's id in the state.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

class CustomerIdChanged(
    private val customerIdState: MutableState<String>
) : (PickerOption) -> Unit {

    override fun invoke(option: PickerOption) {
        setCustomerId(customerIdState, option.id)
    }
}

/**
 * Stores the picked customer's id unchanged.
 */
internal fun setCustomerId(state: MutableState<String>, value: String) { state.value = value }
