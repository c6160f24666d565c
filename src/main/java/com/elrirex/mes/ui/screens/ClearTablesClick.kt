/*
 * Confirm action for clearing tables: closes the dialog, marks the screen busy, clears any earlier
 * error, then launches clearTables in the given scope.
 */
package com.elrirex.mes.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.elrirex.mes.ui.components.ApiController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ClearTablesClick(
    private val scope: CoroutineScope,
    private val showClear: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val selected: MutableState<Set<String>>,
    private val api: ApiController,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // These state changes happen before the launch; clearTables resets busy when the request
        // ends.
        showClear.value = false; busy.value = true; error.value = null
        scope.launch { clearTables(selected, busy, error, api, context) }
    }
}
