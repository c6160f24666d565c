/*
 * Click callback that opens the stock adjustment form for row. It sets row as the target and
 * resets type, quantity, remark and error to their defaults.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal class ResetAdjustAction(
  private val row: JSONObject?,
  private val adjustTarget: MutableState<JSONObject?>,
  private val adjustType: MutableState<String>,
  private val adjustQty: MutableState<String>,
  private val adjustRemark: MutableState<String>,
  private val adjustError: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
                                    adjustTarget.value = row
                                    // Every opening starts with type "in" and blank fields, so
                                    // values typed for an earlier row never carry over.
                                    adjustType.value = "in"
                                    adjustQty.value = ""
                                    adjustRemark.value = ""
                                    adjustError.value = null
                                }
}
