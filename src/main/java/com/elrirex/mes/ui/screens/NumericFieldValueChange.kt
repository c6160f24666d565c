/*
 * Change handler for one field, storing each new string under that field's key in the shared
 * values map.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

private class NumericFieldValueChange(
    private val field: CrudField,
    private val values: MutableState<Map<String, String>>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Assigns a new map built with plus and leaves the old one untouched. Any earlier text for
        // this key is overwritten.
        values.value = values.value + (field.key to value)
    }
}
