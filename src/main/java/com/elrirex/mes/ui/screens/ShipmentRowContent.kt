/*
 * Lays out one shipment list entry from a JSON row: a top row with the shipment number over a
 * muted line of customer name and formatted ship date, and a status badge at the end, then a muted
 * summary line of item count and total quantity.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elrirex.mes.data.d
import com.elrirex.mes.data.i
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.StatusBadge
import com.elrirex.mes.ui.theme.grayMuted
import com.elrirex.mes.util.dateText
import com.elrirex.mes.util.qty
import org.json.JSONObject

internal class ShipmentRowContent(private val row: JSONObject) {

    @Composable
    fun ColumnScope.Content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the text column all width the badge leaves, keeping the badge at the
            // end.
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Text(
                    row.s("ship_no"),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "${row.s("customer_name")} · ${dateText(row.s("ship_date"))}",
                    color = grayMuted,
                    fontSize = 11.sp,
                )
            }
            StatusBadge(row.s("status"))
        }
        Spacer(Modifier.height(4.dp))
        // Summary reads as item count, then total pieces formatted through qty.
        Text(
            "${row.i("item_count")} 项 · 共 ${qty(row.d("total_qty"))} 件",
            color = grayMuted,
            fontSize = 11.sp,
        )
    }

}
