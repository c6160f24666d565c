/*
 * Renders one stock-change record held in a JSONObject as a card body: product and model with the
 * actor and time on the left, the signed change quantity on the right, and an optional remark line
 * beneath.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.foundation.layout.Column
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
import com.elrirex.mes.ui.theme.redAlert
import com.elrirex.mes.util.dateText
import com.elrirex.mes.util.qty
import org.json.JSONObject

internal class StockRecordCardBody(
    private val row: JSONObject,
) {
    @Composable
    operator fun invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives this column all the width the quantity text leaves over, so the
            // quantity sits at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "${s(row, "product_name")} / ${s(row, "model")}",
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 13.sp,
                )
                // A blank creator name falls back to the fixed label, so the line never starts
                // with an empty actor.
                val actor = s(row, "creator_name").ifBlank { "系统" }
                Text(
                    "$actor · ${dateText(s(row, "created_at"))}",
                    color = grayMuted,
                    fontSize = 11.sp,
                )
            }
            // Zero counts as non-negative: a change of 0 gets a "+" prefix and green colour. A
            // negative change gets no added prefix and is drawn red.
            Text(
                "${if (d(row, "change_qty") >= 0) "+" else ""}${qty(d(row, "change_qty"))}",
                color = if (d(row, "change_qty") >= 0) greenPrimary else redAlert,
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp,
            )
        }
        // The remark line is only composed when it is non-blank, so records without one take no
        // extra height.
        if (s(row, "remark").isNotBlank()) {
            Text(s(row, "remark"), color = grayMuted, fontSize = 11.sp)
        }
    }
}
