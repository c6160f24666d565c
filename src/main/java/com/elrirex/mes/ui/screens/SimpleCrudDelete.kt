/*
 * Deletes one row by posting to its delete path through onIo. On success the list is refreshed and
 * a short toast is shown, and on failure a readable error is toasted instead.
 */
package com.elrirex.mes.ui.screens

import android.content.Context
import com.elrirex.mes.data.Api
import com.elrirex.mes.data.i
import com.elrirex.mes.ui.components.ApiController
import com.elrirex.mes.ui.components.onIo
import com.elrirex.mes.ui.components.readable
import com.elrirex.mes.ui.components.toastShort
import org.json.JSONObject

internal suspend fun deleteSimpleCrudRow(resource: String, target: JSONObject, context: Context, api: ApiController) {
    runCatching {
        onIo {
            // For example, resource "teams" and id 7 give the path "teams/7/delete".
            Api.post("$resource/${target.i("id")}/delete")
        }
    }.onFailure { toastShort(context, it.readable()) }
        .onSuccess {
            // Refresh runs only after the post succeeds, so a failed delete leaves the list as it
            // was.
            api.refresh()
            toastShort(context, "已删除")
        }
}
