/*
 * Sets the flawResult state to the given result string, replacing the earlier value.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

internal class FlawResultCallback(
    private val flawResult: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(result: String) {
        flawResult.value = result
    }
}
