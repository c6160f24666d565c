/*
 * Deletes a BOM on the IO dispatcher, then either toasts a readable error or refreshes the API
 * controller and shows a confirmation toast.
 */
package com.elrirex.mes.ui.screens

import android.content.Context
import com.elrirex.mes.ui.components.ApiController
import com.elrirex.mes.ui.components.onIo
import com.elrirex.mes.ui.components.readable
import com.elrirex.mes.ui.components.toastShort
import org.json.JSONObject

internal suspend fun deleteBom(target: JSONObject, context: Context, api: ApiController) {
    // runCatching turns a thrown request failure into a Result, so the error reaches the toast
    // instead of leaving this function.
    val result = runCatching { onIo(DeleteBomRequest(target)) }
    val thrown = result.exceptionOrNull()
    if (thrown != null) {
        toastShort(context, readable(thrown))
    }
    // A Result is either a success or a failure, so exactly one of the two branches runs.
    if (result.isSuccess) {
        api.refresh()
        toastShort(context, "已删除")
    }
}
