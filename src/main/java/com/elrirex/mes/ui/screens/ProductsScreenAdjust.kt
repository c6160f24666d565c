/*
 * Sends one stock adjustment for a product and writes the outcome back into the dialog's state.
 * The call runs inside runCatching, so a failure keeps the dialog open and shows an error, while
 * success clears the target, asks the controller to refresh and shows a short toast.
 */
package com.elrirex.mes.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.elrirex.mes.data.Api
import com.elrirex.mes.data.i
import com.elrirex.mes.ui.components.ApiController
import com.elrirex.mes.ui.components.onIo
import com.elrirex.mes.ui.components.readable
import com.elrirex.mes.ui.components.toastShort
import org.json.JSONObject

internal suspend fun productsScreenAdjust(target: JSONObject, change: Double, adjustType: MutableState<String>, adjustRemark: MutableState<String>, adjusting: MutableState<Boolean>, adjustError: MutableState<String?>, controller: ApiController, context: Context, adjustTarget: MutableState<JSONObject?>) {
    val result = runCatching {
        // The body carries the chosen type, the signed change and the remark, all read at call
        // time.
        onIo { Api.post("products/${target.i("id")}/adjust", JSONObject().put("type", adjustType.value).put("change_qty", change).put("remark", adjustRemark.value)) }
    }
    // This is cleared before either branch, so the busy flag drops whether the call failed or
    // succeeded.
    adjusting.value = false
    result.onFailure { adjustError.value = it.readable() }.onSuccess {
        adjustTarget.value = null
        controller.refresh()
        context.toastShort("库存已更新")
    }
}
