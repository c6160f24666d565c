/*
 * Deferred call posting to materials/<id>/delete, where the id comes from removeTarget through i;
 * no body argument is passed.
 */
package com.elrirex.mes.ui.screens

import com.elrirex.mes.data.Api
import com.elrirex.mes.data.i

import org.json.JSONObject

internal class DeleteMaterialRequest(
  private val removeTarget: JSONObject,
) : () -> JSONObject {
  override fun invoke(): JSONObject {
        return Api.post("materials/${removeTarget.i("id")}/delete")
        }
}
