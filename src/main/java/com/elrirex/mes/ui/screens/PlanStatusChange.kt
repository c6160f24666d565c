/*
 * Wraps a String state holder as a (String) -> Unit callback; each call replaces the stored text
 * with the value given.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

internal class PlanStatusChange(
    private val planStatus: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        setPlanStatus(planStatus, value)
    }
}

private fun setPlanStatus(state: MutableState<String>, value: String) { state.value = value }
