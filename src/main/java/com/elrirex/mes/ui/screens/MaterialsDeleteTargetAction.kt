/*
 * Callback storing its captured row into the shared delete-target state each time it is invoked.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class MaterialsDeleteTargetAction(
    private val row: JSONObject,
    private val deleteTarget: MutableState<JSONObject?>
) : () -> Unit {
    override fun invoke() {
        deleteTarget.value = row
    }
}
