/*
 * Posts one stock adjustment for the target material and returns the response JSON. The body sends
 * the type and remark states with the numeric change.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState
import com.elrirex.mes.data.Api
import com.elrirex.mes.data.i
import org.json.JSONObject

internal class MaterialsAdjustRequest(
    private val target: JSONObject,
    private val change: Double,
    private val adjustType: MutableState<String>,
    private val adjustRemark: MutableState<String>,
) : () -> JSONObject {
    /**
     * The states are read when the request runs, not when this object is built, so later edits to
     * them are still sent.
     */
    override fun invoke(): JSONObject {
        val id = target.i("id")
        return Api.post(
            "materials/$id/adjust",
            JSONObject()
                .put("type", adjustType.value)
                .put("change_qty", change)
                .put("remark", adjustRemark.value),
        )
    }
}
