/*
 * Builds a supplier row's secondary text from its code, contact and phone, dropping blank parts.
 */
package com.elrirex.mes.ui.screens

import com.elrirex.mes.data.s
import org.json.JSONObject

internal object SupplierSearchText : (JSONObject) -> String {
    /**
     * For example, code "S1", a blank contact and phone "123" give "S1 · 123".
     */
    override fun invoke(row: JSONObject): String = listOf(row.s("code"), row.s("contact"), row.s("phone"))
        .filter { it.isNotBlank() }
        .joinToString(" · ")
}
