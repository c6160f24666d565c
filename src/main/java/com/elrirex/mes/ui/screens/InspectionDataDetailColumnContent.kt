/*
 * Renders the body of an inspection-record detail view inside a caller's Column: a header with the
 * report number and a completeness badge, fixed key-value rows, any extra rows from the record's
 * fields array, and role-gated action buttons. It holds no state of its own. Editing copies the
 * record into the caller's form MutableStates and then sets showEdit, while deleting only sets
 * showDelete, so the caller must watch those flags to open its dialogs.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elrirex.mes.data.Session
import com.elrirex.mes.data.a
import com.elrirex.mes.data.i
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.KVRow
import com.elrirex.mes.ui.components.StatusBadge
import com.elrirex.mes.util.dateText
import com.elrirex.mes.util.today
import org.json.JSONObject

@Composable
internal fun ColumnScope.InspectionDataDetailColumnContent(
    r: JSONObject,
    missingCount: Int,
    formCustomerId: MutableState<String>,
    formModel: MutableState<String>,
    formSteelNo: MutableState<String>,
    formReportDate: MutableState<String>,
    formTitle: MutableState<String>,
    formRemark: MutableState<String>,
    formErr: MutableState<String?>,
    showEdit: MutableState<Boolean>,
    showDelete: MutableState<Boolean>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The 1f weight gives the report number all leftover width, which keeps the badge pinned
        // to the right edge.
        Text(
            r.s("report_no"),
            Modifier.weight(1f),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
        // Only a missingCount of 0 gives the completed status; any other value, e.g. 3, gives
        // pending with that count in the label.
        StatusBadge(
            if (missingCount == 0) "completed" else "pending",
            if (missingCount == 0) "资料齐全" else "缺 $missingCount 项",
        )
    }
    Spacer(Modifier.height(6.dp))
    KVRow("客户", r.s("customer_name"))
    KVRow("型号", r.s("model"))
    KVRow("钢印号", r.s("steel_no"))
    KVRow("报告日期", dateText(r.s("report_date")))
    KVRow("标题", r.s("title"))
    KVRow("创建人", r.s("creator"))
    KVRow("创建时间", dateText(r.s("created_at")))
    KVRow("备注", r.s("remark"))
    val fields = r.a("fields")
    // The spacer and extra rows appear only when the record has at least one custom field.
    if (fields.isNotEmpty()) {
        Spacer(Modifier.height(6.dp))
        fields.forEach { f ->
            KVRow(f.s("label"), f.s("value"))
        }
    }
    // The action row is shown to managers and inspectors, but the delete button inside it is shown
    // to managers only.
    if (Session.isManager() || Session.isInspector()) {
        Spacer(Modifier.height(8.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Every form field is filled and formErr is cleared before showEdit is set, so the
            // edit dialog opens with this record's values and no stale error.
            TextButton(
                onClick = {
                    formCustomerId.value = r.i("customer_id").toString()
                    formModel.value = r.s("model")
                    formSteelNo.value = r.s("steel_no")
                    // A placeholder dash means no date, so fall back to today
                    formReportDate.value = dateText(r.s("report_date")).let { if (it == "—") null else it }
                        ?: today()
                    formTitle.value = r.s("title")
                    formRemark.value = r.s("remark")
                    formErr.value = null
                    showEdit.value = true
                },
            ) { Text("编辑") }
            if (Session.isManager()) {
                TextButton(onClick = { showDelete.value = true }) { Text("删除", color = Color.Red) }
            }
        }
    }
}
