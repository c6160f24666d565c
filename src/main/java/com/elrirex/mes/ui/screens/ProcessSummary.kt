/*
 * Joins a row's code, price label and description with " · ", dropping blank parts. The price
 * label is never blank, so it always appears: a blank code leaves "单价 ¥… · description".
 */
package com.elrirex.mes.ui.screens

import com.elrirex.mes.data.d
import com.elrirex.mes.data.s
import com.elrirex.mes.util.money

import org.json.JSONObject

internal class ProcessSummary : (JSONObject) -> String {
  override fun invoke(row: JSONObject): String =
    listOf(
      row.s("code"),
      "单价 ¥${money(row.d("unit_price"))}",
      row.s("description"),
    ).filter { it.isNotBlank() }.joinToString(" · ")
}
