/*
 * Renders one row of a CRUD list: a title, a caller-supplied subtitle, an optional status badge
 * and, for managers, edit and delete chips. Nothing is written here; edit passes the row and the
 * shared editor state to openEditor, and delete only stores the row in deleteTarget for the caller
 * to act on.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import com.elrirex.mes.data.Session
import com.elrirex.mes.data.i
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.StatusBadge
import com.elrirex.mes.ui.theme.grayMuted
import com.elrirex.mes.ui.theme.redAlert
import org.json.JSONObject

@Composable
fun ColumnScope.CrudRowContent(
    fields: List<CrudField>,
    row: JSONObject,
    subtitle: (JSONObject) -> String,
    editing: MutableState<JSONObject?>,
    values: MutableState<Map<String, String>>,
    formError: MutableState<String?>,
    showEditor: MutableState<Boolean>,
    deleteTarget: MutableState<JSONObject?>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // A blank name falls back to the row's code, so rows without a name still get a title.
            Text(row.s("name").ifBlank { row.s("code") }, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            Text(subtitle(row), color = grayMuted, fontSize = 11.sp)
        }
        // The badge appears only if some field is flagged as status; status 1 shows the completed
        // style, and any other value shows the cancelled style.
        if (fields.any { it.status }) StatusBadge(if (row.i("status") == 1) "completed" else "cancelled", if (row.i("status") == 1) "启用" else "停用")
    }
    // Non-managers see the row read-only, with no actions.
    if (Session.isManager()) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            ActionChip("编辑") { openEditor(fields, editing, values, formError, showEditor, row) }
            ActionChip("删除", redAlert) { deleteTarget.value = row }
        }
    }
}
