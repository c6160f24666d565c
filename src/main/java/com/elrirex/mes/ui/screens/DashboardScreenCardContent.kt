/*
 * Renders the body of the top summary card as one row, with today's production on the left and
 * this month's figures on the right. Each value is read by key from one of two JSON objects and
 * formatted with qty or money before display. Because it extends ColumnScope, it can only be
 * called inside a Column.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elrirex.mes.data.d
import com.elrirex.mes.data.i
import com.elrirex.mes.ui.theme.amber
import com.elrirex.mes.ui.theme.grayMuted
import com.elrirex.mes.ui.theme.greenPrimary
import com.elrirex.mes.util.money
import com.elrirex.mes.util.qty

import org.json.JSONObject

/**
 * 顶部大卡片内容 — 左边今日，右边本月。
 */
@Composable
internal fun ColumnScope.DashboardScreenCardContent(
    today: JSONObject,
    month: JSONObject,
) {
    // Centering vertically keeps the shorter right column level with the taller left column.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // 左：今日
        Column(modifier = Modifier.weight(1f)) {
            Text(text = "今日生产", color = grayMuted, fontSize = 13.sp)
            Spacer(Modifier.height(4.dp))
            // Bottom alignment puts the small unit label on the lower edge of the large number
            // instead of centering it.
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    text = qty(today.d("qty")),
                    color = greenPrimary,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.width(4.dp))
                Text(text = "件", color = grayMuted, fontSize = 12.sp)
            }
            // The defect rate is printed as stored with a percent sign appended, not passed
            // through qty, so its number format can differ from the counts.
            Text(
                text = "合格 ${qty(today.d("qualified"))} · 不良 ${qty(today.d("defect"))} · 不良率 ${today.d("defect_rate")}%",
                color = grayMuted,
                fontSize = 11.sp,
            )
        }
        // 右：本月
        Column(horizontalAlignment = Alignment.End) {
            // This column has no weight, so it takes only its content's width and the left column
            // fills the rest.
            Text(text = "本月产值", color = grayMuted, fontSize = 11.sp)
            Text(
                text = "¥${money(month.d("amount"))}",
                color = amber,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = "本月完工 ${month.i("completed_orders")} 单",
                color = grayMuted,
                fontSize = 11.sp,
            )
        }
    }
}
