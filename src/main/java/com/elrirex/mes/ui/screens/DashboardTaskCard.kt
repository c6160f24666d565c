/*
 * Shows one task, given as a JSON object, as a row with a text column on the left and a status
 * badge on the right.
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
import com.elrirex.mes.data.i
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.StatusBadge
import com.elrirex.mes.ui.theme.GrayMuted
import com.elrirex.mes.util.dateText
import com.elrirex.mes.util.qty

import org.json.JSONObject

@Composable
internal fun DashboardTaskCard(task: JSONObject) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The weight lets the column fill the width the badge leaves free, so long text wraps
        // instead of crowding the badge.
        Column(modifier = Modifier.weight(1f)) {
            Text("${task.s("order_no")} · ${task.s("model")}", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // The outsource prefix appears only when is_outsource equals exactly 1.
            Text("${if(task.i("is_outsource")==1) "【外协】" else ""}${task.s("process_name")} · 计划 ${task.d("plan_qty").qty()} / 完成 ${task.d("done_qty").qty()}", color = GrayMuted, fontSize = 12.sp)
            // A blank remark drops this whole line, so card height varies.
            if (task.s("remark").isNotBlank()) Text("工艺：${task.s("remark")}", color = GrayMuted, fontSize = 11.sp)
            Text("交期 ${task.s("due_date").dateText()}", color = GrayMuted, fontSize = 11.sp)
        }
        // The badge is unweighted and keeps its own width.
        StatusBadge(task.s("status"))
    }
}
