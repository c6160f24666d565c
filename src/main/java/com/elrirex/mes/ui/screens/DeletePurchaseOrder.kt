/*
 * Deletes one purchase order off the main thread, then toasts the error, or confirms deletion and
 * navigates back.
 */
package com.elrirex.mes.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.elrirex.mes.data.Api
import com.elrirex.mes.ui.components.onIo
import com.elrirex.mes.ui.components.readable
import com.elrirex.mes.ui.components.toastShort

internal suspend fun deletePurchaseOrder(id: Int, busy: MutableState<Boolean>, context: Context, onBack: () -> Unit) {
    val outcome = runCatching { onIo { Api.post("purchase_orders/$id/delete") } }
    // The busy flag is cleared before either outcome branch, so it resets even when the request
    // fails.
    busy.value = false
    outcome
        .onFailure { toastShort(context, readable(it)) }
        .onSuccess { toastShort(context, "已删除"); onBack() }
}
