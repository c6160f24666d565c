/*
 * Callback that sets deleteTargetState to the captured record and then sets detailState to null,
 * so a single call does both.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class TanshanDeleteAction(
    private val current: JSONObject,
    private val deleteTargetState: MutableState<JSONObject?>,
    private val detailState: MutableState<JSONObject?>
) : () -> Unit {
    override fun invoke() {
        deleteTargetState.value = current
        detailState.value = null
    }
}
