/*
 * Replaces the import text and drops the earlier preview and problem lists, so results from older
 * text are not shown; the error state is left as it is.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class OrderImportTextChangeAction(
    private val textState: MutableState<String>,
    private val previewState: MutableState<List<JSONObject>>,
    private val problemsState: MutableState<List<String>>
) : (String) -> Unit {
    override fun invoke(it: String) {
        textState.value = it
        previewState.value = emptyList()
        problemsState.value = emptyList()
    }
}
