/*
 * Runs a ClearTablesCall through onIo; on failure it stores readable error text, and on success it
 * empties the selection, refreshes api and shows a toast.
 */
package com.elrirex.mes.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.elrirex.mes.ui.components.ApiController
import com.elrirex.mes.ui.components.onIo
import com.elrirex.mes.ui.components.readable
import com.elrirex.mes.ui.components.toastShort

internal suspend fun clearTables(
    selected: MutableState<Set<String>>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    api: ApiController,
    context: Context
) {
    val result = runCatching { onIo(ClearTablesCall(selected)) }
    // Cleared first, so busy ends on either outcome.
    busy.value = false
    result
        .onFailure { error.value = it.readable() }
        .onSuccess { selected.value = emptySet(); api.refresh(); toastShort(context, "已清空") }
}
