/*
 * Renders one task card in a lazy list. The LazyItemScope overload picks the task by index and
 * works out the in-progress and outsourced flags. It hands CardBox a content lambda from
 * TasksScreenItemCardContent, which calls the ColumnScope overload. The card only writes to shared
 * state: a row tap puts the task id in detailTaskId, and the action chips put the whole task in
 * startTask or reportTask.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elrirex.mes.data.b
import com.elrirex.mes.data.d
import com.elrirex.mes.data.i
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.CardBox
import com.elrirex.mes.ui.components.StatusBadge
import com.elrirex.mes.ui.theme.BlueInfo
import com.elrirex.mes.ui.theme.GrayMuted
import com.elrirex.mes.ui.theme.GreenPrimary
import com.elrirex.mes.ui.theme.RedAlert
import com.elrirex.mes.util.money
import com.elrirex.mes.util.qty
import org.json.JSONObject

@Composable
internal fun LazyItemScope.TasksScreenItemContent(
    items: List<JSONObject>,
    detailTaskId: MutableState<Int?>,
    startTask: MutableState<JSONObject?>,
    reportTask: MutableState<JSONObject?>,
    index: Int
) {
    // items[index] throws if the index is out of range, so the index must come from this same
    // list.
    val task = items[index]
    // Only a status of exactly in_progress gets the tinted card; every other status gets white.
    val inProgress = task.s("status") == "in_progress"
    // Only is_outsource equal to 1 counts as outsourced; any other value is treated as in-house.
    val outsourced = task.i("is_outsource") == 1
    CardBox(
        color = if (inProgress) Color(0xFFE8F8EF) else Color.White,
        content = TasksScreenItemCardContent(outsourced, task, detailTaskId, startTask, reportTask)
    )
}

/** The card body of one task: [TasksScreenItemContent] below, for CardBox's content. */
internal fun TasksScreenItemCardContent(
    isOutsource: Boolean,
    task: JSONObject,
    detailTaskId: MutableState<Int?>,
    startTask: MutableState<JSONObject?>,
    reportTask: MutableState<JSONObject?>
): @Composable ColumnScope.() -> Unit = { TasksScreenItemContent(isOutsource, task, detailTaskId, startTask, reportTask) }

// Card body for one process task: summary on the left, status badge on the right, action chips below.
@Composable
internal fun ColumnScope.TasksScreenItemContent(
    isOutsource: Boolean,
    task: JSONObject,
    detailTaskId: MutableState<Int?>,
    startTask: MutableState<JSONObject?>,
    reportTask: MutableState<JSONObject?>
) {

    // Tapping the summary row sets detailTaskId to the task's id; the chips below sit outside this
    // clickable.
    Row(Modifier.fillMaxWidth().clickable(onClick = { detailTaskId.value = task.i("id") }), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // Title, e.g. seq 3 with process_name 车削 gives 第 3 道 · 车削, prefixed with 【外协】 when the
            // task is outsourced.
            Text((if (isOutsource) "【外协】" else "") + "第 ${task.i("seq")} 道 · ${task.s("process_name")}", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text("详情/图纸 ›", color = BlueInfo, fontSize = 11.sp)
            // Outsourced tasks show a fixed note in place of the equipment and shift text.
            Text("计划 ${qty(task.d("plan_qty"))} · 完成 ${qty(task.d("done_qty"))} · ${if (isOutsource) "外协加工（无需本厂设备）" else "设备 ${equipmentAndShift(task)}"}", color = GrayMuted, fontSize = 11.sp)
            // The remark line appears only when remark is not blank.
            task.s("remark").takeIf { it.isNotBlank() }?.let { 
                Text("工艺流程说明：$it", color = GrayMuted, fontSize = 11.sp)
            }
            // The estimate_finish part is appended only when it is not blank; otherwise the line
            // ends after the piecework total.
            Text("单价 ¥${money(task.d("unit_price"))}/件 · 累计计件 ¥${money(task.d("paid_amount"))}${task.s("estimate_finish").takeIf { it.isNotBlank() }?.let { " · 预计完成 $it" } ?: ""}", color = BlueInfo, fontSize = 11.sp)
            // Shown only when require_inspect is 1. For example, inspect_count 2 with
            // inspect_result rework gives green 检验：已检（返工）. An unknown result adds no judgement,
            // and a count of 0 gives red 检验：未检.
            if (task.i("require_inspect") == 1) {
                val done = task.i("inspect_count")
                val judgement = when (task.s("inspect_result")) {
                    "pass" -> "（合格）"
                    "rework" -> "（返工）"
                    "scrap" -> "（报废）"
                    else -> ""
                }
                Text(if (done > 0) "检验：已检$judgement" else "检验：未检", color = if (done > 0) GreenPrimary else RedAlert, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            }
            // Inspection items are shown whether or not require_inspect is set.
            if (task.s("inspect_items").isNotBlank()) {
                Text("检验项目：${task.s("inspect_items")}", color = BlueInfo, fontSize = 11.sp)
            }
        }
        StatusBadge(task.s("status"))
    }
    // Outsourced tasks get no action row at all.
    if (!isOutsource) {
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // The row is laid out even when it holds no chip; chips need a status other than
            // completed and can_operate true.
            if (task.s("status") != "completed" && task.b("can_operate")) {
                // pending offers 开始, which sets startTask; any other allowed status offers 报工,
                // which sets reportTask.
                if (task.s("status") == "pending") ActionChip("开始", GreenPrimary) { startTask.value = task } else ActionChip("报工", BlueInfo) { reportTask.value = task }
            }
        }
    }
}
