/*
 * Wraps a String state holder as a (String) -> Unit callback; each call overwrites the held text
 * with the argument, unchecked.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

internal class PlanStartChange(
    private val planStart: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        setPlanStart(planStart, value)
    }
}

private fun setPlanStart(state: MutableState<String>, value: String) { state.value = value }
