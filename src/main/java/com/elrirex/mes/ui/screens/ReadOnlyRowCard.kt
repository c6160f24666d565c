/*
 * Renders one JSON record as a card, with name and subtitle beside a status badge and an optional
 * remark line below. All text comes from fixed keys of the JSONObject.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.foundation.layout.Column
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

import com.elrirex.mes.data.i
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.CardBox
import com.elrirex.mes.ui.components.StatusBadge
import com.elrirex.mes.ui.theme.grayMuted

import org.json.JSONObject

/**
 * 只读列表行卡
 * 只显示名称、编码、备注、状态、员工数；没有编辑按钮
 */
@Composable
fun ReadOnlyRowCard(row: JSONObject) {
    CardBox { 
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight makes the text column fill the width left over, so the badge sits at the
            // right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(row.s("name"), fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                // The count part is never blank, so the filter can only drop the code: code "A01"
                // with 3 gives "A01 · 员工 3 人", and a blank code gives "员工 3 人".
                val sub = listOf(row.s("code"), "员工 ${row.i("user_count")} 人")
                    .filter { it.isNotBlank() }
                    .joinToString(" · ")
                Text(sub, color = grayMuted, fontSize = 11.sp)
            }
            StatusBadge(
                if (row.i("status") == 1)    "completed" else "cancelled",
                if (row.i("status") == 1)    "启用"      else "停用",
            )
        }
        val remark = row.s("remark")
        // The spacer and remark appear only for non-blank remarks, so cards without one stay
        // compact.
        if (remark.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(remark, color = grayMuted, fontSize = 11.sp)
        }
    }
}
