/*
 * Callable with no arguments that sets the shared detail state to null each time it runs.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ClearDetailAction(
    private val detailState: MutableState<JSONObject?>
) : () -> Unit {
    override fun invoke() {
        detailState.value = null
    }
}
