/*
 * Wraps a call to parseAndPreview as a no-argument click handler that holds the scope, context and
 * import states the call needs.
 */
package com.elrirex.mes.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class OrderImportParseAction(
    private val scope: CoroutineScope,
    private val textState: MutableState<String>,
    private val errorState: MutableState<String?>,
    private val busyState: MutableState<Boolean>,
    private val routingIdState: MutableState<String>,
    private val previewState: MutableState<List<JSONObject>>,
    private val context: Context,
    private val problemsState: MutableState<List<String>>
) : () -> Unit {
    override fun invoke() {
        // Passes every held value in the order parseAndPreview takes them, plus a fixed false as
        // the last argument; nothing is read or changed here before the call.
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
