/*
 * Callback that points the adjust state at its captured row and resets type, quantity, remark and
 * error, so no earlier input carries over.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class MaterialsResetAdjustAction(
    private val row: JSONObject,
    private val adjustTarget: MutableState<JSONObject?>,
    private val adjustType: MutableState<String>,
    private val adjustQty: MutableState<String>,
    private val adjustRemark: MutableState<String>,
    private val adjustError: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        adjustTarget.value = row
        // Type resets to "in" on each call.
        adjustType.value = "in"
        adjustQty.value = ""
        adjustRemark.value = ""
        adjustError.value = null
    }
}
