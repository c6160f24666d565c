/*
 * Sends the delete request through onIo and reports the outcome to the user with a short toast.
 */
package com.elrirex.mes.ui.screens

import android.content.Context
import com.elrirex.mes.ui.components.ApiController
import com.elrirex.mes.ui.components.onIo
import com.elrirex.mes.ui.components.readable
import com.elrirex.mes.ui.components.toastShort
import org.json.JSONObject

suspend fun productsDeleteAction(removeTarget: JSONObject, context: Context, api: ApiController) {
    runCatching {
        onIo(ProductsScreenDeleteRequest(removeTarget))
    }.onFailure {
        toastShort(context, readable(it))
    }.onSuccess {
        // The refresh runs only after a successful request, so a failed delete keeps the data
        // already shown.
        api.refresh()
        toastShort(context, "已删除")
    }
}
