/*
 * Wraps a String state holder as a (String) -> Unit callback; raw text is stored and parsed only
 * when the report is built.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

internal class WorkHoursChange(
    private val workHours: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        setWorkHours(workHours, value)
    }
}

private fun setWorkHours(state: MutableState<String>, value: String) { state.value = value }
