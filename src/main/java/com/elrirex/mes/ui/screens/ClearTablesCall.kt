/*
 * Posts the selected table names to the clear endpoint and returns the server's JSON reply; the
 * set is read at invoke time, not at construction.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState
import com.elrirex.mes.data.Api
import org.json.JSONArray
import org.json.JSONObject

internal class ClearTablesCall(private val selected: MutableState<Set<String>>) : () -> JSONObject {
    override fun invoke() = Api.post(
        "data_tools/clear",
        JSONObject().put("tables", JSONArray(selected.value.toList()))
    )
}
