/*
 * Replaces only the "stock" entry by assigning a new map, so the state value changes while the
 * other fields are kept.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

private class ProductStockSetter(
  private val values: MutableState<Map<String, String>>,
) : (String) -> Unit {
  override fun invoke(value: String) {
                                values.value = values.value + ("stock" to value)
                                }
}
