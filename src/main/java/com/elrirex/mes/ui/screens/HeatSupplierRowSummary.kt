package com.elrirex.mes.ui.screens

import com.elrirex.mes.data.s
import org.json.JSONObject

object HeatSupplierRowSummary : (JSONObject) -> String {
    // Joins the non-blank parts with a middle dot separator.
    private fun line(vararg v: String): String = v.filter { it.isNotBlank() }.joinToString(" · ")
    override fun invoke(row: JSONObject): String {
        // Blank fields are skipped; if all three are blank, the summary is empty.
        return line(row.s("code"), row.s("process_type"), row.s("phone"))
    }
}
