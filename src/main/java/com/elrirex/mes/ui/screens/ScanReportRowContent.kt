/*
 * Renders one task row from a JSON object inside the caller's Column: a header with sequence,
 * process name and status badge, then key/value details, then action buttons. Outsource rows swap
 * the equipment line for outsourcing notes and show no buttons. The buttons do not run actions
 * themselves; they set pendingInspectTaskId and open the quality module, or put the row into
 * startTask or reportTask for the caller to watch.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elrirex.mes.data.b
import com.elrirex.mes.data.d
import com.elrirex.mes.data.i
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.KVRow
import com.elrirex.mes.ui.components.StatusBadge
import com.elrirex.mes.util.qty

import org.json.JSONObject

@Composable
internal fun ColumnScope.ScanReportRowContent(
    row: JSONObject, isOutsource: Boolean, canQuality: Boolean, onOpenModule: (String) -> Unit,
    startTask: MutableState<JSONObject?>, reportTask: MutableState<JSONObject?>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // For seq 3 and process name X this gives "第 3 道 · X", with the outsource tag in front
        // when isOutsource is true.
        val prefix = (if (isOutsource) "【外协】" else "") + "第 ${row.i("seq")} 道 · ${row.s("process_name")}"
        // weight(1f) takes the leftover width, so the badge stays at the right edge.
        Text(prefix, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        StatusBadge(row.s("status"))
    }
    Spacer(Modifier.height(4.dp))
    KVRow("产品", row.s("product_name") + " / " + row.s("model"))
    if (isOutsource) KVRow("加工方式", "外协加工（无需本厂设备）")
    else KVRow("设备 / 班次", equipmentAndShift(row))
    KVRow("计划 / 已完成", "${qty(row.d("plan_qty"))} / ${qty(row.d("done_qty"))}")
    if (row.s("remark").isNotBlank()) KVRow("工艺流程说明", row.s("remark"))
    if (isOutsource) KVRow("外协说明", "请在网页端登记返回并检验，不做成品入库")

    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The task id is stored before onOpenModule is called, so it is already set when the
        // module opens.
        if (canQuality && !isOutsource) OutlinedButton(onClick = { pendingInspectTaskId = row.s("id"); onOpenModule("qc_record") }, modifier = Modifier.weight(1f)) { Text("质检报工") }
        // Status picks the button: "pending" shows Start, "completed" shows none, and any other
        // status shows Report. Both need can_operate.
        if (!isOutsource && row.b("can_operate") && row.s("status") == "pending")
            Button(onClick = { startTask.value = row }, modifier = Modifier.weight(1f)) { Text("开始") }
        if (!isOutsource && row.b("can_operate") && row.s("status") != "completed"
            && row.s("status") != "pending")
            Button(onClick = { reportTask.value = row }, modifier = Modifier.weight(1f)) { Text("报工") }
    }
}
