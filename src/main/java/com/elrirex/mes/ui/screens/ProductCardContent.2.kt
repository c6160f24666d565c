package com.elrirex.mes.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.elrirex.mes.data.d
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.theme.greenPrimary
import com.elrirex.mes.ui.theme.grayMuted
import com.elrirex.mes.util.dateText
import com.elrirex.mes.util.qty

import org.json.JSONObject

/**
 * Returns a lambda with a ColumnScope receiver, not a composable, so the caller places these rows
 * inside its own card Column; the row is read again on each recomposition.
 */
internal fun ProductCardContent(row: JSONObject): @Composable ColumnScope.() -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text column all width left over, keeping the quantity pinned to the
        // right edge.
        Column(Modifier.weight(1f)) {
            Text("${row.s("product_name")} / ${row.s("model")}", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // A blank creator shows "—" so the line still reads as date · name.
            Text("${dateText(row.s("record_date"))} · ${row.s("creator_name").ifBlank { "—" }}", color = grayMuted, fontSize = 11.sp)
        }
        Text("+${qty(row.d("quantity"))}", color = greenPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
    if (row.s("supplier_name").isNotBlank()) Text("供应商 ${row.s("supplier_name")}", color = grayMuted, fontSize = 11.sp)
    if (row.s("heat_supplier_name").isNotBlank()) Text("热处理 ${row.s("heat_supplier_name")}", color = grayMuted, fontSize = 11.sp)
    if (row.s("remark").isNotBlank()) Text(row.s("remark"), color = grayMuted, fontSize = 11.sp)
}
