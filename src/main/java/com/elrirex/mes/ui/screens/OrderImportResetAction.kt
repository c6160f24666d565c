package com.elrirex.mes.ui.screens

import org.json.JSONObject

/**
 * Clears text, preview, problems and error together, so no stale preview or message outlives the
 * cleared input.
 */
internal class OrderImportResetAction(
    private val textState: androidx.compose.runtime.MutableState<String>,
    private val previewState: androidx.compose.runtime.MutableState<List<JSONObject>>,
    private val problemsState: androidx.compose.runtime.MutableState<List<String>>,
    private val errorState: androidx.compose.runtime.MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        textState.value = ""
        previewState.value = emptyList()
        problemsState.value = emptyList()
        errorState.value = null
    }
}
