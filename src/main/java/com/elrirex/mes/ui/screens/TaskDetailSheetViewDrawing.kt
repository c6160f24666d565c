/*
 * Callback that stores one drawing's JSON in viewDrawing when invoked; both are captured at
 * construction.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class TaskDetailSheetViewDrawing(
    private val drawing: JSONObject,
    private val viewDrawing: MutableState<JSONObject?>
) : () -> Unit {
    override fun invoke() {
        viewDrawing.value = drawing
    }
}
