/*
 * Holds one editable entry as Compose state, so changes to any field or to the actuals list
 * recompose their readers.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class DimEntry(name: String = "", standard: String = "", deviation: String = "", remark: String = "") {
    var name by mutableStateOf(name)
    var standard by mutableStateOf(standard)
    var deviation by mutableStateOf(deviation)
    var remark by mutableStateOf(remark)
    /**
     * Starts with one empty value; actualText skips blank ones, so ["1.2", "", "1.3"] gives "1.2 /
     * 1.3".
     */
    val actuals = mutableStateListOf("")
    val actualText get() = actuals.filter { it.isNotBlank() }.joinToString(" / ")
}
