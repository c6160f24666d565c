/*
 * Renders one scanned process task, read from a JSONObject, as a card of key-value rows followed
 * by action buttons. An is_outsource value of 1 switches the card to outsourced mode: it relabels
 * rows, adds a notice and hides every action button. The buttons do not do the work themselves.
 * They pass the task back through the onOpenModule callback or by writing it into the startTask or
 * reportTask state holders that the caller supplies.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.foundation.layout.Arrangement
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
import com.elrirex.mes.ui.components.CardBox
import com.elrirex.mes.ui.components.KVRow
import com.elrirex.mes.ui.components.StatusBadge
import com.elrirex.mes.util.money
import com.elrirex.mes.util.qty

import org.json.JSONObject

@Composable
fun ScanReportItemContent(
    current: JSONObject,
    canQuality: Boolean,
    onOpenModule: (String) -> Unit,
    startTask: MutableState<JSONObject?>,
    reportTask: MutableState<JSONObject?>
) {
    // Only the exact value 1 marks outsourcing; any other value gives the in-house layout.
    val isOutsource = current.i("is_outsource") == 1
    CardBox {
        Row(verticalAlignment = Alignment.CenterVertically) {
            val tag = if (isOutsource) "【外协】" else ""
            Text("${tag}第 ${current.i("seq")} 道 · ${current.s("process_name")}", modifier = Modifier.weight(1f), fontSize = 16.sp, fontWeight = FontWeight.Bold)
            StatusBadge(current.s("status"))
        }
        Spacer(Modifier.height(6.dp))
        KVRow("工单", current.s("order_no"))
        KVRow("产品", "${current.s("product_name")} / ${current.s("model")}")
        if (isOutsource) {
            KVRow("加工方式", "外协加工（无需本厂设备）")
        } else {
            KVRow("设备 / 班次", equipmentAndShift(current))
        }
        KVRow("计划数量", qty(current.d("plan_qty")))
        KVRow("已完成", qty(current.d("done_qty")))
        // Both modes show the same remaining_qty field; only the label changes.
        KVRow(if (isOutsource) "剩余数量" else "剩余可报", qty(current.d("remaining_qty")))
        KVRow("工序单价", "¥" + money(current.d("unit_price")))
        KVRow("累计计件工资", "¥" + money(current.d("paid_amount")))
        // These optional rows appear only when their text is non-blank.
        if (current.s("estimate_finish").isNotBlank()) KVRow("预计完成", current.s("estimate_finish"))
        if (current.s("remark").isNotBlank()) KVRow("工艺流程说明", current.s("remark"))
        if (isOutsource) KVRow("外协说明", "请在网页端登记外协返回并由车间检验，不做成品入库")

        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // 首检按钮：首检（外协不做质检）
            if (canQuality && !isOutsource) {
                // Stores this task's id in pendingInspectTaskId, then opens the module keyed
                // "first".
                OutlinedButton(
                    onClick = { pendingInspectTaskId = current.s("id"); onOpenModule("first") },
                    modifier = Modifier.weight(1f)
                ) { Text("首检") }
            }
            // The start and report buttons never appear together, because status decides between
            // them. "pending" shows only start, "completed" shows neither, and any other status
            // shows only report. Both buttons also need can_operate to be true.
            if (!isOutsource && current.b("can_operate") && current.s("status") == "pending") {
                Button(onClick = { startTask.value = current }, modifier = Modifier.weight(1f)) { Text("开始加工") }
            }
            if (!isOutsource && current.b("can_operate") && current.s("status") != "completed" && current.s("status") != "pending") {
                Button(onClick = { reportTask.value = current }, modifier = Modifier.weight(1f)) { Text("选择数量") }
            }
        }
    }
}
