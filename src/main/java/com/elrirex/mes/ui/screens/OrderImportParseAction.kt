package com.elrirex.mes.ui.screens

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Wraps parseAndPreview as a no-argument action for a button. The final argument is always false
 * here.
 */
internal class OrderImportParseAction(
    private val scope: CoroutineScope,
    private val textState: androidx.compose.runtime.MutableState<String>,
    private val errorState: androidx.compose.runtime.MutableState<String?>,
    private val busyState: androidx.compose.runtime.MutableState<Boolean>,
    private val routingIdState: androidx.compose.runtime.MutableState<String>,
    private val previewState: androidx.compose.runtime.MutableState<List<JSONObject>>,
    private val context: Context,
    private val problemsState: androidx.compose.runtime.MutableState<List<String>>
) : () -> Unit {
    override fun invoke() {
        parseAndPreview(
            scope,
            textState,
            errorState,
            busyState,
            routingIdState,
            previewState,
            context,
            problemsState,
            false
        )
    }
}
