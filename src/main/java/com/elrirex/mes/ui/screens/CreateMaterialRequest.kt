/*
 * Deferred call that sends body to the "materials" path through Api.post and returns the
 * JSONObject that call gives back.
 */
package com.elrirex.mes.ui.screens

import com.elrirex.mes.data.Api

import org.json.JSONObject

internal class CreateMaterialRequest(
  private val body: JSONObject,
) : () -> JSONObject {
  override fun invoke(): JSONObject {
        return Api.post("materials", body)
                                }
}
