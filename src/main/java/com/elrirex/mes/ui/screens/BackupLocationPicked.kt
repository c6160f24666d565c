/*
 * Callback for a picked backup destination: it flags busy, clears the old error and launches
 * backupTables, which resets busy later.
 */
package com.elrirex.mes.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class BackupLocationPicked(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val context: Context,
    private val selected: MutableState<Set<String>>
) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) {
        // A null Uri starts nothing and leaves busy and error as they were.
        if (uri != null) {
            busy.value = true
            error.value = null
            scope.launch { backupTables(context, uri, selected, busy, error) }
        }
    }
}
