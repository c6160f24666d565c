/*
 * Writes each received string into adjustRemark, serving as a (String) -> Unit text-change
 * callback.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

private class AdjustRemarkSetter(
  private val adjustRemark: MutableState<String>,
) : (String) -> Unit {
  override fun invoke(value: String) {
                                    adjustRemark.value = value
                                }
}
