/*
 * Sets the inspectResult state to the given result string whenever invoked, replacing any earlier
 * value.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

internal class InspectResultCallback(
    private val inspectResult: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(result: String) {
        inspectResult.value = result
    }
}
