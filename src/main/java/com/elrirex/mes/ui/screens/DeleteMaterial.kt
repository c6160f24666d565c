/*
 * Deletes a material by running a DeleteMaterialRequest through onIo, then either shows the
 * failure's readable() text as a short toast, or refreshes api and shows a deleted notice.
 */
package com.elrirex.mes.ui.screens

import android.content.Context

import com.elrirex.mes.ui.components.ApiController
import com.elrirex.mes.ui.components.onIo
import com.elrirex.mes.ui.components.readable
import com.elrirex.mes.ui.components.toastShort

import org.json.JSONObject

suspend fun deleteMaterial(removeTarget: JSONObject, context: Context, api: ApiController) {
    // Anything thrown by the request is caught here and turned into the failure toast instead of
    // reaching the caller.
    runCatching {
        onIo(DeleteMaterialRequest(removeTarget))
    }.onFailure { cause -> context.toastShort(cause.readable()) }
    .onSuccess {
        // The refresh runs only on success and before the toast, so the list reloads without the
        // removed material.
        api.refresh()
        context.toastShort("已删除")
    }
}
