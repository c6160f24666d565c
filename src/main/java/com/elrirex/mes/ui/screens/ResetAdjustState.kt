/*
 * Callback that points the shared adjustment state at one row and resets it, passed wherever a ()
 * -> Unit handler is expected.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ResetAdjustState(
    private val row: JSONObject,
    private val adjustTarget: MutableState<JSONObject?>,
    private val adjustType: MutableState<String>,
    private val adjustQty: MutableState<String>,
    private val adjustRemark: MutableState<String>,
    private val adjustError: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        adjustTarget.value = row
        // The type goes back to "in", and the quantity, remark and error are cleared, so nothing
        // from a row targeted earlier carries over.
        adjustType.value = "in"
        adjustQty.value = ""
        adjustRemark.value = ""
        adjustError.value = null
    }
}
