/*
 * Stores its row into the shared delete-target state when invoked, so the object can serve
 * directly as a click handler.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class BomsDeleteAction(private val row: JSONObject, private val deleteTarget: MutableState<JSONObject?>) : () -> Unit {
    override fun invoke() {
        // Marks the row as pending deletion
        deleteTarget.value = row
    }
}
