/*
 * Sends a material adjustment through onIo and then updates the dialog states from the outcome.
 * The busy flag is cleared in every case. A failure becomes a readable error message. Success
 * clears the adjust target, refreshes the API data and shows a short toast.
 */
package com.elrirex.mes.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.elrirex.mes.ui.components.ApiController
import com.elrirex.mes.ui.components.onIo
import com.elrirex.mes.ui.components.readable
import com.elrirex.mes.ui.components.toastShort
import org.json.JSONObject

internal suspend fun submitAdjust(
    target: JSONObject,
    change: Double,
    adjustType: MutableState<String>,
    adjustRemark: MutableState<String>,
    adjusting: MutableState<Boolean>,
    adjustError: MutableState<String?>,
    api: ApiController,
    context: Context,
    adjustTarget: MutableState<JSONObject?>,
) {
    // runCatching turns any thrown exception into a failed result, so the code below always runs.
    val result = runCatching {
        onIo(MaterialsAdjustRequest(target, change, adjustType, adjustRemark))
    }
    // This is cleared before the branches, so adjusting drops back to false on both success and
    // failure.
    adjusting.value = false
    result.exceptionOrNull()?.let { adjustError.value = it.readable() }
    if (result.isSuccess) {
        // On failure the target is kept, so the same material stays selected with the error shown.
        adjustTarget.value = null
        api.refresh()
        context.toastShort("库存已更新")
    }
}
