/*
 * Adapts a Compose MutableState<String> into a (String) -> Unit callback; each invocation replaces
 * the stored text.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

private fun setLogisticRemark(state: MutableState<String>, value: String) { state.value = value }

internal class LogisticRemarkSetter(private val state: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) = setLogisticRemark(state, value)
}
