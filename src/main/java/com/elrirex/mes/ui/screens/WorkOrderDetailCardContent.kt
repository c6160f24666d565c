package com.elrirex.mes.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elrirex.mes.data.Api
import com.elrirex.mes.data.Session
import com.elrirex.mes.data.a
import com.elrirex.mes.data.b
import com.elrirex.mes.data.d
import com.elrirex.mes.data.i
import com.elrirex.mes.data.o
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.FormDialog
import com.elrirex.mes.ui.components.KVRow
import com.elrirex.mes.ui.components.StatusBadge
import com.elrirex.mes.ui.theme.blueInfo
import com.elrirex.mes.ui.theme.grayMuted
import com.elrirex.mes.ui.theme.greenPrimary
import com.elrirex.mes.ui.theme.orangeAccent
import com.elrirex.mes.ui.theme.redAlert
import com.elrirex.mes.util.dateText
import com.elrirex.mes.util.qty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.round
import org.json.JSONObject

/** 工单详情卡片：WorkOrderDetailItem 在 CardBox 里画它的内容。 */
internal class WorkOrderDetailCard(
    private val order: JSONObject,
    private val scope: CoroutineScope,
    private val context: Context,
    private val id: Int,
    private val loadingDrawings: MutableState<Boolean>,
    private val drawings: SnapshotStateList<JSONObject>,
    private val showDrawingsDialog: MutableState<Boolean>,
    private val releaseRoutingId: MutableState<String>,
    private val showReleaseDialog: MutableState<Boolean>,
    private val saving: MutableState<Boolean>,
    private val reload: MutableState<Int>,
    private val changeRoutingId: MutableState<String>,
    private val showChangeRouting: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() = WorkOrderDetailCardContent(
        order, scope, context, id, loadingDrawings, drawings, showDrawingsDialog,
        releaseRoutingId, showReleaseDialog, saving, reload, changeRoutingId, showChangeRouting,
    )
}

// region ── 工单详情：基本信息 / 备料 / 操作 ────────────────────────
@Composable
internal fun ColumnScope.WorkOrderDetailCardContent(
    order: JSONObject,
    coroutineScope: CoroutineScope,
    context: Context,
    id: Int,
    loadingDrawings: MutableState<Boolean>,
    drawings: SnapshotStateList<JSONObject>,
    showDrawingsDialog: MutableState<Boolean>,
    releaseRoutingId: MutableState<String>,
    showReleaseDialog: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    reload: MutableState<Int>,
    changeRoutingId: MutableState<String>,
    showChangeRouting: MutableState<Boolean>,
) {
    // 订单编号 + 状态 badge
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(order.s("order_no"), fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        StatusBadge(order.s("status"))
    }
    Spacer(Modifier.height(6.dp))
    KVRow("客户", order.s("customer_name"))
    if (order.s("customer_order_no").isNotBlank()) KVRow("客户订单号", order.s("customer_order_no"))
    if (order.s("source_order_no").isNotBlank()) KVRow("来源订单号", order.s("source_order_no"))
    KVRow("产品", "${order.s("product_name")} / ${order.s("model")}")
    KVRow("数量", "${order.d("quantity").qty()} ${order.s("unit")}")
    KVRow("已发货", order.d("shipped_qty").qty())
    KVRow("交期", order.s("due_date").dateText())
    if (order.s("estimate_finish").isNotBlank()) KVRow("预计完成", order.s("estimate_finish"))
    KVRow("工艺路线", order.s("routing_name"))
    // The drawing order falls back to the order number when the remark is blank.
    KVRow("图纸制令", order.s("remark").ifBlank { order.s("order_no") })
    KVRow("进度", "${order.i("progress")}%")
    // The urgent flag takes precedence. The remark is folded into the red urgent line instead of
    // getting its own row, and a default prompt is used when the remark is blank.
    if (order.s("remark").isNotBlank() || order.s("priority") == "urgent") {
        if (order.s("priority") == "urgent") Text(
            "【加急】${if (order.s("remark").isNotBlank()) " ${order.s("remark")}" else "加急单，请优先安排"}",
            color = redAlert, fontSize = 13.sp, fontWeight = FontWeight.Bold
        ) else KVRow("备注", order.s("remark"))
    }
    // Supply availability is shown only while the order is still a draft.
    if (order.s("status") == "draft") {
        val supply = order.o("supply")
        // Unknown or missing decisions fall back to the muted color.
        val tone = when (supply.s("decision")) {
            "stock_optional", "stock", "stock_only" -> greenPrimary
            "po_missing" -> redAlert
            "blank" -> blueInfo
            else -> grayMuted
        }
        Spacer(Modifier.height(6.dp))
        // The locked quantity is appended only when it is greater than zero.
        Text("备料：成品可用 ${supply.d("available").qty()}${if (supply.d("locked") > 0) "（锁定 ${supply.d("locked").qty()}）" else ""} / 毛坯 ${supply.d("blank").qty()} / 需 ${supply.d("qty").qty()}", color = grayMuted, fontSize = 11.sp)
        Text(
            supply.s("message"),
            color = tone, fontSize = 12.sp
        )
    }
    // 单子级附件 / 图纸入口
    Spacer(Modifier.height(8.dp))
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(
            onClick = { coroutineScope.launch { uploadAttachment(context, "order", order.i("id"), "drawing", "制令图纸") } },
            modifier = Modifier.weight(1f),
        ) { Icon(Icons.Filled.AttachFile, contentDescription = "添加制令图纸"); Spacer(Modifier.width(4.dp)); Text("添加制令图纸", maxLines = 1) }
        OutlinedButton(
            onClick = WorkOrderDrawingsAction(id, coroutineScope, loadingDrawings, drawings, context, showDrawingsDialog),
            modifier = Modifier.weight(1f)
        ) {
            Text("查看图纸")
        }
    }
    // Each action needs both the order's own flag and a manager session.
    ActionRowButtons(
        canRelease = order.b("can_release") && Session.isManager(),
        canSkip = order.b("can_skip") && Session.isManager(),
        canShip = order.b("can_ship") && Session.isManager(),
        status = order.s("status"),
        isUrgent = order.s("priority") == "urgent",
        onReleaseClick = {
            releaseRoutingId.value = if (order.b("can_choose_routing")) "" else order.s("routing_id")
            showReleaseDialog.value = true
        },
        onSkipClick = {
            if (saving.value) return@ActionRowButtons
            saving.value = true
            coroutineScope.launch {
                val result = try {
                    withContextIo { Api.post("/orders/$id/skip-inspection") }
                } finally {
                    saving.value = false
                }
                if (result.isSuccess) {
                    context.toast("已免检放行；现可发货", success = true)
                    // Each success bumps the reload counter so this screen's data is refreshed.
                    reload.value++
                } else context.toast(result.exceptionOrNull().friendlyMessage("放行失败"))
            }
        }
    )
    // The routing can be changed only after release, and only by a manager.
    if (order.s("status") == "released" && Session.isManager()) {
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.Start) {
            ActionChip("修改工艺路线", orangeAccent) {
                changeRoutingId.value = order.s("routing_id")
                showChangeRouting.value = true
            }
        }
    }
    if (showReleaseDialog.value) {
        FormDialog(
            visible = true,
            title = "选择工艺路线",
            saving = saving.value,
            onDismiss = { if (!saving.value) showReleaseDialog.value = false },
            onConfirm = {
                if (saving.value) return@FormDialog
                ReleaseRoutingClick(coroutineScope, saving, releaseRoutingId, id, context, showReleaseDialog, reload)()
            }
        ) {
            with(RoutingFormContent(order, releaseRoutingId)) { Content() }
        }
    }
    if (showChangeRouting.value) FormDialog(
        visible = true,
        title = "修改工艺路线",
        saving = saving.value,
        onDismiss = { if (!saving.value) showChangeRouting.value = false },
        onConfirm = {
            if (saving.value) return@FormDialog
            SaveRoutingChange(coroutineScope, saving, changeRoutingId, id, context, showChangeRouting, reload)()
        }
    ) {
        RoutingPickList(order, changeRoutingId)
    }
    // 工序遗留承接：选择可承接的结转半成品
    val carries = order.a("wip_carryovers")
    // This section is hidden unless the order allows it, the user is a manager and at least one
    // carryover exists.
    if (order.b("can_accept_wip") && Session.isManager() && carries.isNotEmpty()) {
        // The selection is keyed to the order object, so a new order after a reload starts again
        // with every carryover checked.
        val picked = remember(order) { mutableStateOf(carries.map { it.i("id") }.toSet()) }
        Spacer(Modifier.height(10.dp))
        Text("工序遗留承接", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text("同型号历史工单未加工完的半成品，承接后本单前道工序计划自动扣减", color = grayMuted, fontSize = 11.sp)
        carries.forEach { carry ->
            val cid = carry.i("id")
            // This is the remaining quantity shown to the user. For example, qty 50 with used_qty
            // 20 shows 30.
            val avail = carry.d("qty") - carry.d("used_qty")
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = picked.value.contains(cid), onCheckedChange = { on ->
                    picked.value = if (on) picked.value + cid else picked.value - cid
                })
                Column(modifier = Modifier.weight(1f)) {
                    Text("${carry.s("process_name")} · 第${carry.i("seq")}道", fontSize = 13.sp)
                    Text(
                        "来源 ${carry.s("source_order_no")} · 可承接 ${avail.qty()}",
                        color = grayMuted,
                        fontSize = 11.sp
                    )
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                enabled = !saving.value,
                onClick = {
                    val items = carries.filter { picked.value.contains(it.i("id")) }.map { carry ->
                        val q = carry.d("qty") - carry.d("used_qty")
                        mapOf(
                            "carryover_id" to carry.i("id"),
                            "accept_qty" to round(q * 100) / 100
                        )
                    }
                    if (items.isEmpty()) {
                        context.toast("请至少选择一条遗留")
                        return@OutlinedButton
                    }
                    if (saving.value) return@OutlinedButton
                    saving.value = true
                    coroutineScope.launch {
                        val result = try {
                            withContextIo { Api.post("/orders/$id/accept-carryover", JSONObject(mapOf("items" to items))) }
                        } finally {
                            saving.value = false
                        }
                        if (result.isSuccess) {
                            context.toast("已承接，前道工序计划已扣减", success = true)
                            reload.value++
                        } else context.toast(result.exceptionOrNull().friendlyMessage("承接失败"))
                    }
                }
            ) {
                Text("承接所选")
            }
        }
    }
}
// endregion
