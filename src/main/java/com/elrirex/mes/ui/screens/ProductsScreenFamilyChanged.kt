/*
 * Writes each incoming string under "family" in a new copy of the form map, leaving other keys
 * untouched.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

private class ProductsScreenFamilyChanged(
    private val values: MutableState<Map<String, String>>
) : (String) -> Unit {
    override fun invoke(it: String) {
        values.value = values.value.plus("family" to it)
    }
}
