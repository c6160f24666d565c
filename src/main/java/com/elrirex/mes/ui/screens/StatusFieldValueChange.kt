/*
 * Change handler for a status field, storing the chosen string under the field's key in the shared
 * values map.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

private class StatusFieldValueChange(
    private val field: CrudField,
    private val values: MutableState<Map<String, String>>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // A new map replaces the old one, and any earlier value for this key is overwritten.
        values.value = values.value + (field.key to value)
    }
}
