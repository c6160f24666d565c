/*
 * Callback that loads the captured record into the six form states and then sets editTargetState
 * to that same record.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState
import com.elrirex.mes.data.s
import org.json.JSONObject

internal class TanshanFillFormAction(
    private val current: JSONObject,
    private val archiveNoState: MutableState<String>,
    private val productNameState: MutableState<String>,
    private val modelState: MutableState<String>,
    private val customerNameState: MutableState<String>,
    private val statusState: MutableState<String>,
    private val remarkState: MutableState<String>,
    private val editTargetState: MutableState<JSONObject?>
) : () -> Unit {
    override fun invoke() {
        archiveNoState.value = current.s("archive_no")
        productNameState.value = current.s("product_name")
        modelState.value = current.s("model")
        customerNameState.value = current.s("customer_name")
        // A blank status falls back to 待检, the same default handleTanshanFile uses for a new
        // upload; for example "" or "  " both give 待检.
        statusState.value = current.s("status").ifBlank { "待检" }
        remarkState.value = current.s("remark")
        // editTargetState holds the same JSONObject reference that was captured, not a copy.
        editTargetState.value = current
    }
}
