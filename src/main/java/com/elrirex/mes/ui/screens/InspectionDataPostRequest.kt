/*
 * Wraps a JSON body in a callable that posts it to inspection_data and returns Api.post's result.
 */
package com.elrirex.mes.ui.screens

import com.elrirex.mes.data.Api

import org.json.JSONObject

// 保存检验记录
internal class InspectionDataPostRequest(private val body: JSONObject) : () -> JSONObject {
    override fun invoke(): JSONObject {
        return Api.post("inspection_data", body)
    }
}
