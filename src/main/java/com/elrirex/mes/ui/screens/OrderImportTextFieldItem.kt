/*
 * Renders the multi-line field where import text is typed or pasted. Each edit goes through
 * OrderImportTextChangeAction, which also clears the preview and problems.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.json.JSONObject

internal class OrderImportTextFieldItem(
    private val textState: MutableState<String>,
    private val previewState: MutableState<List<JSONObject>>,
    private val problemsState: MutableState<List<String>>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // The change handler is remembered without keys, so it keeps the state objects from first
        // composition; minLines = 8 keeps the field at least eight lines tall even when it is
        // empty.
        OutlinedTextField(
            value = textState.value,
            onValueChange = remember { OrderImportTextChangeAction(textState, previewState, problemsState) },
            modifier = Modifier.fillMaxWidth(),
            label = { orderImportTextFieldLabel() },
            minLines = 8)
    }
}
