package com.elrirex.mes.ui.screens

import org.json.JSONObject

internal class OrderImportTextChangeAction(
    private val textState: androidx.compose.runtime.MutableState<String>,
    private val previewState: androidx.compose.runtime.MutableState<List<JSONObject>>,
    private val problemsState: androidx.compose.runtime.MutableState<List<String>>
) : (String) -> Unit {
    /**
     * Any edit invalidates the last parse. The error message is kept until a reset.
     */
    override fun invoke(it: String) {
        textState.value = it
        previewState.value = emptyList()
        problemsState.value = emptyList()
    }
}
