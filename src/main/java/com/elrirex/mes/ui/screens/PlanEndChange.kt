/*
 * Wraps a String state holder as a (String) -> Unit callback; each call replaces the stored text
 * with the argument.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

internal class PlanEndChange(
    private val planEnd: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        setPlanEnd(planEnd, value)
    }
}

private fun setPlanEnd(state: MutableState<String>, value: String) { state.value = value }
