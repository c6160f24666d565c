/*
 * Runs a BackupWriteCall through onIo, then reports failure as readable error text, or success as
 * a toast showing the byte count formatted by sizeText.
 */
package com.elrirex.mes.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.elrirex.mes.ui.components.onIo
import com.elrirex.mes.ui.components.readable
import com.elrirex.mes.ui.components.toastShort

internal suspend fun backupTables(
    context: Context,
    uri: Uri,
    selected: MutableState<Set<String>>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>
) {
    val result = runCatching { onIo(BackupWriteCall(context, uri, selected)) }
    // Reset before branching, so a failed backup also clears busy.
    busy.value = false
    result
        .onFailure { error.value = it.readable() }
        .onSuccess { size -> toastShort(context, "备份完成，共 ${sizeText(size)}") }
}
