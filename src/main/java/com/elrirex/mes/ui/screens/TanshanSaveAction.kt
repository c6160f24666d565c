/*
 * Callback that starts saveTanshanMeta in a new coroutine on the given scope. It passes along the
 * captured record, the six form states, the context, the API controller and the detail and
 * edit-target states. invoke returns at once and does not wait for the save to finish.
 */
package com.elrirex.mes.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.elrirex.mes.ui.components.ApiController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class TanshanSaveAction(
    private val scope: CoroutineScope,
    private val current: JSONObject,
    private val archiveNoState: MutableState<String>,
    private val productNameState: MutableState<String>,
    private val modelState: MutableState<String>,
    private val customerNameState: MutableState<String>,
    private val statusState: MutableState<String>,
    private val remarkState: MutableState<String>,
    private val context: Context,
    private val api: ApiController,
    private val detailState: MutableState<JSONObject?>,
    private val editTargetState: MutableState<JSONObject?>
) : () -> Unit {
    override fun invoke() {
        // The coroutine belongs to scope, so cancelling that scope also cancels a save in
        // progress. Each call launches a separate save.
        scope.launch {
            // The form states are passed as holders, so their values are read whenever
            // saveTanshanMeta reads them, not when invoke is called.
            saveTanshanMeta(
                current = current,
                archiveNoState = archiveNoState,
                productNameState = productNameState,
                modelState = modelState,
                customerNameState = customerNameState,
                statusState = statusState,
                remarkState = remarkState,
                context = context,
                api = api,
                detailState = detailState,
                editTargetState = editTargetState
            )
        }
    }
}
