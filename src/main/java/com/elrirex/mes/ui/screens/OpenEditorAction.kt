package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal class OpenEditorAction(
  private val row: JSONObject?,
  private val editing: MutableState<JSONObject?>,
  private val values: MutableState<Map<String, String>>,
  private val formError: MutableState<String?>,
  private val showEditor: MutableState<Boolean>,
) : () -> Unit {
  /**
   * Binds this card's row to openProductEditor. A null row is forwarded as is.
   */
  override fun invoke() {
                                    openProductEditor(editing, values, formError, showEditor, row)
                                }
}
