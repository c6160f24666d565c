/*
 * Posts a delete request for one inspection record through onIo and reports the outcome with a
 * short toast.
 */
package com.elrirex.mes.ui.screens

import android.content.Context
import com.elrirex.mes.data.Api
import com.elrirex.mes.ui.components.onIo
import com.elrirex.mes.ui.components.readable
import com.elrirex.mes.ui.components.toastShort

suspend fun deleteInspectionData(
    id: Int,
    context: Context,
    onBack: () -> Unit
) {
    runCatching {
        onIo { Api.post("inspection_data/$id/delete") }
    }
        .onFailure { e ->
            context.toastShort(e.readable())
        }
        .onSuccess {
            context.toastShort("已删除")
            // onBack runs only after the post succeeds, so a failed delete leaves the user on the
            // record with the error shown.
            onBack()
        }
}
