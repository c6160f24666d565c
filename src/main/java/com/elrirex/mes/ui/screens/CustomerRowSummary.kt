package com.elrirex.mes.ui.screens

import com.elrirex.mes.data.s
import org.json.JSONObject

object CustomerRowSummary : (JSONObject) -> String {
    // Joins the non-blank parts with a middle dot separator.
    private fun line(vararg v: String): String = v.filter { it.isNotBlank() }.joinToString(" · ")
    /**
     * Blank parts are dropped, so no dangling separators appear.
     */
    override fun invoke(row: JSONObject): String = line(row.s("code"), row.s("contact"), row.s("phone"))
}
