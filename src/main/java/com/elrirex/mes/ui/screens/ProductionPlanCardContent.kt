/*
 * Renders the header row of a collapsible production-plan group card. A text column shows the
 * title, an optional subtitle, and an order and planned-quantity summary. The group's item count
 * and an expand or collapse label driven by open follow it.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elrirex.mes.ui.theme.blueInfo
import com.elrirex.mes.ui.theme.grayMuted
import com.elrirex.mes.util.qty
import org.json.JSONObject

@Composable
fun ColumnScope.ProductionPlanCardContent(
    group: List<JSONObject>,
    open: Boolean,
    title: String,
    subtitle: String,
    orderCount: Int,
    totalQty: Double
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text column the leftover width, so the count and toggle label stay
        // at the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.Bold, fontSize = 15.sp)
            // Blank or whitespace-only subtitles are skipped instead of leaving an empty line.
            if (subtitle.isNotBlank()) Text(subtitle, color = grayMuted, fontSize = 12.sp)
            Text("工单 $orderCount 张 · 计划 ${qty(totalQty)} 件", color = grayMuted, fontSize = 11.sp)
        }
        // The count comes from group.size and is independent of the orderCount parameter.
        Text("${group.size} 项", color = grayMuted, fontSize = 12.sp)
        Text(if (open) "收起 ▴" else "展开 ▾", color = blueInfo, modifier = Modifier.padding(start = 8.dp), fontSize = 12.sp)
    }
}
