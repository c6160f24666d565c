/*
 * Lists purchase orders and, once one is opened, replaces the list with that order's detail. From
 * the detail, batch actions, a heat-treatment send dialog, a per-item inspection dialog and a
 * delete confirmation are started. List and detail are switched by the openId state, and a system
 * back press in the detail returns to the list through BackHandler. Batch actions go through
 * runOrderAction, which builds its request from the detail data loaded when the action runs; the
 * dialogs' done callbacks close them and refresh the detail. A shared busy flag disables every
 * chip in the detail while an action or deletion is running.
 */
package com.elrirex.mes.ui.screens

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elrirex.mes.data.a
import com.elrirex.mes.data.d
import com.elrirex.mes.data.i
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.ApiController
import com.elrirex.mes.ui.components.ApiErrorText
import com.elrirex.mes.ui.components.AppTextField
import com.elrirex.mes.ui.components.CardBox
import com.elrirex.mes.ui.components.CheckboxField
import com.elrirex.mes.ui.components.ConfirmDialog
import com.elrirex.mes.ui.components.EmptyView
import com.elrirex.mes.ui.components.ErrorView
import com.elrirex.mes.ui.components.FormDialog
import com.elrirex.mes.ui.components.LoadingView
import com.elrirex.mes.ui.components.NumberField
import com.elrirex.mes.ui.components.SectionTitle
import com.elrirex.mes.ui.components.readable
import com.elrirex.mes.ui.components.rememberApi
import com.elrirex.mes.ui.components.toastShort
import com.elrirex.mes.ui.theme.blueInfo
import com.elrirex.mes.ui.theme.grayMuted
import com.elrirex.mes.ui.theme.greenPrimary
import com.elrirex.mes.ui.theme.orangeAccent
import com.elrirex.mes.ui.theme.redAlert
import com.elrirex.mes.util.qty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** 采购与热处理：采购单列表，点开看明细（发热处理、检验入库、热处理完成、直接入库、删除）。 */
@Composable
fun PurchaseOrdersScreen() {
    // The pending id is read and cleared in one step inside remember's initializer, so an id set
    // elsewhere opens that detail on first composition only.
    var openId by remember { mutableStateOf(pendingPurchaseOrderId.also { pendingPurchaseOrderId = null }) }
    // Copying into a local val allows the null check to smart-cast, which a delegated var does
    // not.
    val id = openId
    if (id != null) {
        // The early return means the list's rememberApi is not composed while a detail is shown,
        // so the list controller is created anew when the detail closes.
        PurchaseOrderDetail(id) { openId = null }
        return
    }
    val api = rememberApi("purchase_orders")
    val rows = api.state.data.a("items")
    when {
        api.state.error != null -> ErrorView(api.state.error.orEmpty()) { api.refresh() }
        // Loading shows only while there are no rows yet; during a refresh the existing rows stay
        // visible, and an error takes precedence over both.
        api.state.loading && rows.isEmpty() -> LoadingView()
        rows.isEmpty() -> EmptyView("暂无采购单")
        else -> LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Rows have no key and are tracked by position, and PurchaseOrderContentType gives
            // every row the same null content type.
            items(rows.size, contentType = PurchaseOrderContentType) { index ->
                val row = rows[index]
                // The card's tap receives a setter for openId together with this row.
                CardBox(onClick = PurchaseOrderRowOpen({ openId = it }, row)) { with(PurchaseOrderRowContent(row)) { Content() } }
            }
        }
    }
}

/** 采购单详情：抬头、操作、明细（每条明细的热处理进度，热处理完成待检的可检验入库）。 */
@Composable
private fun PurchaseOrderDetail(id: Int, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each opened id gets its own controller for its detail endpoint.
    val api = rememberApi("purchase_orders/$id")
    val busy = remember { mutableStateOf(false) }
    var showSend by remember { mutableStateOf(false) }
    var inspectTarget by remember { mutableStateOf<JSONObject?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Back is intercepted while the detail is composed so it closes the detail rather than going
    // further back.
    BackHandler(onBack = onBack)
    val order = api.state.data
    // Sendable items still have quantity not yet sent to heat treatment: quantity 100 with
    // heat_qty 60 leaves 40 and is listed, while 100 with 100 is not. This list feeds both the
    // send chip and the send dialog.
    val sendable = order.a("items").filter { it.d("quantity") - it.d("heat_qty") > 0 }
    Column(Modifier.fillMaxSize()) {
        TextButton(onClick = onBack) { Text("‹ 采购单列表") }
        when {
            api.state.error != null -> ErrorView(api.state.error.orEmpty()) { api.refresh() }
            // Loading is detected by the detail lacking an id, not by the loading flag, so a
            // refresh keeps the current detail on screen.
            !order.has("id") -> LoadingView()
            else -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item {
                    CardBox {
                        // The header reuses the same row content as the list card.
                        with(PurchaseOrderRowContent(order)) { Content() }
                        if (order.s("remark").isNotBlank()) Text(order.s("remark"), color = grayMuted, fontSize = 11.sp)
                    }
                }
                item {
                    ActionRow(
                        { if (sendable.isNotEmpty()) ActionChip("发热处理", orangeAccent, !busy.value) { showSend = true } },
                        { ActionChip("热处理完成", blueInfo, !busy.value) { runOrderAction(scope, busy, api, "heat_done", id, "热处理已完成", context) } },
                        { ActionChip("直接入库", greenPrimary, !busy.value) { runOrderAction(scope, busy, api, "receive_stock", id, "已入库", context) } },
                    )
                    // Delete only opens the confirmation; nothing is sent until it is confirmed.
                    ActionRow({ ActionChip("删除", redAlert, !busy.value) { confirmDelete = true } })
                }
                item { SectionTitle("采购明细") }
                items(order.a("items")) { item ->
                    val pending = item.d("heat_done_qty") - item.d("inspected_qty")
                    CardBox {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("${item.s("product_name")} / ${item.s("model")}", Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            // The inspect target keeps this item's object as loaded, and the
                            // dialog reads its quantities from it.
                            if (pending > 0) ActionChip("检验入库", greenPrimary, !busy.value) { inspectTarget = item }
                        }
                        Text(
                            "数量 ${qty(item.d("quantity"))} · 已发热处理 ${qty(item.d("heat_qty"))} · 热处理完成 ${qty(item.d("heat_done_qty"))}" +
                                " · 已检验 ${qty(item.d("inspected_qty"))} · 入库 ${qty(item.d("received"))}",
                            color = grayMuted, fontSize = 11.sp,
                        )
                        if (item.s("heat_supplier_name").isNotBlank()) Text("热处理 ${item.s("heat_supplier_name")}", color = grayMuted, fontSize = 11.sp)
                    }
                }
            }
        }
    }
    // The dialog gets the sendable list computed in this composition; both callbacks hide it, and
    // the done path also reloads the detail.
    if (showSend) HeatSendDialog(id, sendable, { showSend = false }) { showSend = false; api.refresh() }
    // The inspection dialog exists only while a target is set, and closing it in either way clears
    // the target.
    inspectTarget?.let { HeatInspectDialog(id, it, { inspectTarget = null }) { inspectTarget = null; api.refresh() } }
    // Confirming closes the dialog and sets busy before deletePurchaseOrder runs, which is handed
    // onBack.
    ConfirmDialog(confirmDelete, "删除采购单", "确定删除采购单 ${order.s("po_no")}？", "删除", {
        confirmDelete = false
        busy.value = true
        scope.launch { deletePurchaseOrder(id, busy, context, onBack) }
    }, { confirmDelete = false })
}

/** Runs one of the order's actions over all its items; a toast and a reload, or the error as a toast. */
private fun runOrderAction(
    scope: CoroutineScope, busy: MutableState<Boolean>, api: ApiController, action: String, id: Int, done: String, context: Context,
) {
    // Busy is set before the launch so further taps are blocked at once.
    busy.value = true
    scope.launch {
        // The request reads the detail's items when it is invoked inside withContextIo, so the ids
        // reflect the detail at that moment.
        val result = withContextIo(PurchaseOrderActionRequest(api, action, id))
        // Busy is cleared before either outcome is handled, so a failure also re-enables the
        // chips.
        busy.value = false
        result.onFailure { toastShort(context, readable(it)) }.onSuccess {
            toastShort(context, done)
            api.refresh()
        }
    }
}

/** 发热处理：选热处理厂家，勾选明细并填每条的发货数量（默认为待发数量）。 */
@Composable
private fun HeatSendDialog(poId: Int, sendable: List<JSONObject>, onDismiss: () -> Unit, onDone: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The ids of checked items are kept in a state list so checkbox changes recompose the dialog.
    val selected = remember { mutableStateListOf<Int>() }
    // Quantity text is kept per item id and edited in the number field shown for each checked
    // item.
    val qtyMap = remember { mutableStateMapOf<Int, String>() }
    val supplierId = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val options = rememberApi("options")
    // Suppliers become picker options carrying id, name and the search text built by
    // SupplierSearchText.
    val suppliers = options.state.data.a("heat_suppliers").map { PickerOption(it.s("id"), it.s("name"), SupplierSearchText(it)) }
    FormDialog(
        true, "发热处理", busy.value, onDismiss,
        HeatSendDialogSubmitAction(selected, scope, supplierId, error, qtyMap, sendable, busy, poId, context, onDone),
    ) {
        PickerField("热处理厂家", supplierId.value, suppliers, SupplierPickAction(supplierId))
        // Select-all appears checked when the number of selected ids equals the number of sendable
        // items.
        CheckboxField("全选", selected.size == sendable.size) { SelectAllAction(selected, sendable, qtyMap)() }
        sendable.forEach { item ->
            val itemId = item.i("id")
            // Remain is the unsent quantity, for example 100 ordered with 60 sent gives 40; it
            // appears in the label and is passed to the toggle.
            val remain = item.d("quantity") - item.d("heat_qty")
            CheckboxField("${item.s("product_name")} / ${item.s("model")} 待发 ${qty(remain)}", itemId in selected, ItemToggleAction(selected, itemId, qtyMap, remain))
            // The quantity field exists only for checked items, so an unchecked item's entry in
            // qtyMap is not shown.
            if (itemId in selected) NumberField("发货数量", qtyMap[itemId].orEmpty(), QtyEditAction(qtyMap, itemId))
        }
        ApiErrorText(error.value)
    }
}

/** 热处理检验入库：检验数量、合格数量（默认为待检数量）、硬度要求 / 值 / 结论、处置、备注。 */
@Composable
private fun HeatInspectDialog(poId: Int, target: JSONObject, onDismiss: () -> Unit, onDone: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Pending is formatted once per composition and used both as the label text and as the start
    // value of both quantity fields.
    val pending = qty(target.d("heat_done_qty") - target.d("inspected_qty"))
    // Remember keeps the first pending text, so a later change in the target's numbers does not
    // reset what was typed.
    val checkQty = remember { mutableStateOf(pending) }
    val qualifiedQty = remember { mutableStateOf(pending) }
    val hardnessReq = remember { mutableStateOf("") }
    val hardnessValue = remember { mutableStateOf("") }
    val hardnessResult = remember { mutableStateOf("") }
    val disposition = remember { mutableStateOf("") }
    val remark = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    FormDialog(true, "热处理检验入库", busy.value, onDismiss, {
        // Quantities are parsed when confirm is pressed, and blank or non-numeric text becomes
        // 0.0; the other fields are passed as states, not as their current values.
        HeatInspectSubmit(
            scope, busy, target, checkQty.value.toDoubleOrNull() ?: 0.0, qualifiedQty.value.toDoubleOrNull() ?: 0.0, poId,
            hardnessReq, hardnessValue, hardnessResult, disposition, remark, context, onDone,
        )()
    }) {
        Text("${target.s("product_name")} / ${target.s("model")} · 待检 $pending", fontSize = 13.sp)
        NumberField("检验数量", checkQty.value, HeatInspectCheckQtyChange(checkQty))
        NumberField("合格数量", qualifiedQty.value, HeatInspectQualifiedQtyChange(qualifiedQty))
        AppTextField("硬度要求", hardnessReq.value, HeatInspectHardnessReqChange(hardnessReq))
        AppTextField("硬度值", hardnessValue.value, HeatInspectHardnessValueChange(hardnessValue))
        AppTextField("硬度结论", hardnessResult.value, HeatInspectHardnessResultChange(hardnessResult))
        AppTextField("不合格处置", disposition.value, HeatInspectDispositionChange(disposition))
        // Only the remark accepts several lines.
        AppTextField("备注", remark.value, HeatInspectRemarkChange(remark), singleLine = false)
    }
}
