/*
 * Click handler that stores plan in editing and clears formError, so the form opens without a
 * stale message.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class ProductionPlanEditAction(
    private val plan: JSONObject,
    private val editing: MutableState<JSONObject?>,
    private val formError: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        editing.value = plan
        formError.value = null
    }

}
