package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Sends no request; it only records which row is pending.
 */
class RoutingsDeleteAction(private val row: JSONObject, private val deleteTarget: MutableState<JSONObject?>) : () -> Unit {
    // Marks the row as pending deletion so the confirmation dialog shows up
    override fun invoke() {
        deleteTarget.value = row
    }
}
