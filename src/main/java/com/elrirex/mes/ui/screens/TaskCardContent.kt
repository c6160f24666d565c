/*
 * Renders one production task, held in a JSONObject, as card content: a text column with sequence,
 * process, quantities, price, equipment and optional notes beside a status badge, then a row of
 * action chips. Which chips appear depends on the task's status string, its can_operate flag, the
 * outsource flag and whether Session reports a manager. Tapping a chip only writes the task into
 * one of the caller-owned MutableState holders, which the caller reads to react. The assign chip
 * also prefills the equipment and inspection-items states from the task.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elrirex.mes.data.Session
import com.elrirex.mes.data.b
import com.elrirex.mes.data.d
import com.elrirex.mes.data.i
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.StatusBadge
import com.elrirex.mes.ui.theme.blueInfo
import com.elrirex.mes.ui.theme.grayMuted
import com.elrirex.mes.ui.theme.greenPrimary
import com.elrirex.mes.ui.theme.orangeAccent
import com.elrirex.mes.util.money
import com.elrirex.mes.util.qty

import org.json.JSONObject

@Composable
fun ColumnScope.TaskCardContent(
    task: JSONObject,
    isOutsource: Boolean,
    startTaskState: MutableState<JSONObject?>,
    reportTaskState: MutableState<JSONObject?>,
    assignTaskState: MutableState<JSONObject?>,
    equipmentIdState: MutableState<String>,
    inspectItemsState: MutableState<String>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            // Outsourced tasks get a bracketed prefix ahead of the sequence number and process
            // name.
            Text(
                (if (isOutsource) "【外协】" else "") + "第 ${task.i("seq")} 道 · ${task.s("process_name")}",
                fontWeight = FontWeight.SemiBold,
                fontSize = 14.sp
            )
            Text(
                "计划 ${qty(task.d("plan_qty"))} · 完成 ${qty(task.d("done_qty"))} · 单价 ¥${money(task.d("unit_price"))}",
                fontSize = 11.sp,
                color = grayMuted
            )
            // Outsourced tasks show a fixed no-equipment line, so equipmentAndShift is called only
            // for in-house tasks.
            Text(
                if (isOutsource) "加工方式：外协加工（无需本厂设备）" else "设备：${equipmentAndShift(task)}",
                fontSize = 11.sp,
                color = grayMuted
            )
            val supplier = task.s("outsource_supplier")
            // The supplier, remark and inspection lines are each left out when their field is
            // blank, so the card height varies from task to task.
            if (supplier.isNotBlank()) {
                Text("外协单位：$supplier", fontSize = 11.sp, color = blueInfo)
            }
            val remark = task.s("remark")
            if (remark.isNotBlank()) {
                Text("工艺流程说明：$remark", fontSize = 11.sp, color = grayMuted)
            }
            val inspectItems = task.s("inspect_items")
            if (inspectItems.isNotBlank()) {
                Text("检验项目：$inspectItems", fontSize = 11.sp, color = blueInfo)
            }
        }
        StatusBadge(task.s("status"))
    }
    
    val status = task.s("status")
    // Outsourced tasks never get start or report, even when can_operate is true.
    val canOperate = !isOutsource && task.b("can_operate")
    val showStart = canOperate && status == "pending"
    // Report covers every status except pending and completed, so an unrecognised status still
    // shows report; with can_operate true, a pending task gets start only and any other
    // non-completed status gets report only.
    val showReport = canOperate && status != "completed" && status != "pending"
    // Assign ignores can_operate and needs only a manager session, an in-house task and a status
    // other than completed.
    val showAssign = !isOutsource && Session.isManager() && status != "completed"
    // With no chip to show, the row and its top padding are not emitted at all.
    if (showStart || showReport || showAssign) {
        ActionRowButtons(
            showStart,
            showReport,
            showAssign,
            { startTaskState.value = task },
            { reportTaskState.value = task },
            {
                // Beyond marking the task for assignment, the two edit states are seeded with the
                // task's current equipment_id and inspect_items, so editing starts from the
                // existing values.
                assignTaskState.value = task
                equipmentIdState.value = task.s("equipment_id")
                inspectItemsState.value = task.s("inspect_items")
            }
        )
    }
}

/** 任务卡片的操作：开始、报工、派工（主管）。 */
@Composable
private fun ActionRowButtons(
    showStart: Boolean,
    showReport: Boolean,
    showAssign: Boolean,
    onStart: () -> Unit,
    onReport: () -> Unit,
    onAssign: () -> Unit
) {
    // Chips keep a fixed left-to-right order. Start and report are mutually exclusive by status,
    // so at most two chips appear together.
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        if (showStart) ActionChip("开始", greenPrimary, onClick = onStart)
        if (showReport) ActionChip("报工", blueInfo, onClick = onReport)
        if (showAssign) ActionChip("派工", orangeAccent, onClick = onAssign)
    }
}
