/*
 * Renders the body of one order's card inside a caller's Column, so it must be called from a
 * ColumnScope. A header row shows the order text and a status badge, and a lower row shows a
 * progress bar with quantity and due-date text. All text comes from the JSON object, while the
 * bar's fill depends only on the plan and done figures the caller supplies.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elrirex.mes.data.d
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.StatusBadge
import com.elrirex.mes.ui.theme.greenPrimary
import com.elrirex.mes.ui.theme.grayMuted
import com.elrirex.mes.util.dateText
import com.elrirex.mes.util.qty

import org.json.JSONObject

internal class OrderCardContent(private val o: JSONObject, private val plan: Double, private val done: Double) {
    @Composable
    fun ColumnScope.Content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets this column take the leftover width, which pushes the badge to the
            // row's right end.
            Column(Modifier.weight(1f)) {
                Text(o.s("order_no"), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text("${o.s("customer_name")} · ${o.s("product_name")} / ${o.s("model")}",
                    color = grayMuted, fontSize = 12.sp)
            }
            StatusBadge(o.s("status"))
        }
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The outer box is the full track; the inner box fills a fraction of it, so plan 200
            // and done 50 fill a quarter.
            Box(Modifier.weight(1f).height(6.dp).background(Color(0xFFE9ECEB), RoundedCornerShape(3.dp))) {
                Box(Modifier.fillMaxWidth(fractionFor(plan, done)).height(6.dp).background(greenPrimary, RoundedCornerShape(3.dp)))
            }
            Spacer(Modifier.width(8.dp))
            Text("${qty(o.d("quantity"))} 件 · 交期 ${dateText(o.s("due_date"))}",
                color = grayMuted, fontSize = 11.sp)
        }
    }

    // Progress bar fill, clamped to [0, 1]; empty when there is no plan
    private fun fractionFor(plan: Double, done: Double): Float =
        if (plan > 0) (done / plan).toFloat().coerceIn(0f, 1f) else 0f
}
