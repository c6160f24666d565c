/*
 * Lays out one user card from a JSON row. The card has a header row with the name, a summary line
 * and a status badge, then a task-and-phone line, an optional skills line and an edit chip. The
 * chip's handler is built from the same state holders the card receives.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elrirex.mes.data.i
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.StatusBadge
import com.elrirex.mes.ui.theme.grayMuted
import org.json.JSONObject

/**
 * Card body for one user row; the edit chip shares these state holders with usersEditorAction.
 */
private class UsersScreenRowContent(
    private val row: JSONObject,
    private val editing: MutableState<JSONObject?>,
    private val values: MutableState<Map<String, String>>,
    private val formError: MutableState<String?>,
    private val showEditor: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column the width the badge leaves, which pushes the badge
            // to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(s(row, "real_name"), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // A blank team falls back to 未分组, giving lines such as "li · <role text> · 未分组".
                Text(s(row, "username") + " · " + roleText(s(row, "role")) + " · " + s(row, "team").ifBlank { "未分组" }, color = grayMuted, fontSize = 11.sp)
            }
            // Only a status of exactly 1 shows the completed style with 启用. Any other value, 0
            // included, shows cancelled with 停用.
            StatusBadge(
                if (row.i("status") == 1) "completed" else "cancelled",
                if (row.i("status") == 1) "启用" else "停用",
            )
        }
        // A blank phone shows 无电话 in its place.
        Text(
            "待办任务 ${row.i("open_tasks")} · ${s(row, "phone").ifBlank { "无电话" }}",
            color = grayMuted,
            fontSize = 11.sp,
        )
        // The whole skills line is left out when skill_names is blank, so no bare 工种： label
        // appears.
        if (s(row, "skill_names").isNotBlank())
            Text("工种：" + s(row, "skill_names"), color = grayMuted, fontSize = 11.sp)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Passing this row and the shared holders to usersEditorAction lets the editor work on
            // the same state this card was given.
            ActionChip("编辑", onClick = usersEditorAction(row, editing, values, formError, showEditor))
        }
    }
}
