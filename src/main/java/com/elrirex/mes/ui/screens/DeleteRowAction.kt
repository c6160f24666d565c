/*
 * Click callback that stores row in deleteTarget; a null row clears it. Nothing is deleted here.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal class DeleteRowAction(
  private val row: JSONObject?,
  private val deleteTarget: MutableState<JSONObject?>,
) : () -> Unit {
  override fun invoke() {
                                    deleteTarget.value = row
                                }
}
