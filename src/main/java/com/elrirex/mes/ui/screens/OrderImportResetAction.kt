/*
 * Restores the import screen to empty: blank text, no preview rows, no problems and no error.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class OrderImportResetAction(
    private val textState: MutableState<String>,
    private val previewState: MutableState<List<JSONObject>>,
    private val problemsState: MutableState<List<String>>,
    private val errorState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        textState.value = ""
        previewState.value = emptyList()
        problemsState.value = emptyList()
        // Unlike a text edit, a reset also clears the error message.
        errorState.value = null
    }
}
