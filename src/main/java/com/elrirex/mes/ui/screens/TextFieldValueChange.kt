/*
 * Change handler for a text field, storing each edit under the field's key in the shared values
 * map.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

private class TextFieldValueChange(
    private val field: CrudField,
    private val values: MutableState<Map<String, String>>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Assigning a new map rather than mutating the old one replaces any earlier text for this
        // key.
        values.value = values.value + (field.key to value)
    }
}
