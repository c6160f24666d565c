/*
 * Lists work orders and, when one is tapped, replaces the whole screen with that order's detail
 * view, chosen by a single remembered id. The detail view keeps its dialog, loading and saving
 * flags as separate MutableState holders and passes the holders themselves to helper objects such
 * as WorkOrderDetailItem and WorkOrderActionRunner, so they share this screen's state. A reload
 * counter is fed to rememberApi as refreshKey. uploadAttachment suspends on the system file
 * picker, then reads and sends the file on the IO thread and reports the outcome as a toast via
 * friendlyMessage.
 */
package com.elrirex.mes.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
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
import com.elrirex.mes.data.Api
import com.elrirex.mes.data.ApiException
import com.elrirex.mes.data.Session
import com.elrirex.mes.data.a
import com.elrirex.mes.data.d
import com.elrirex.mes.data.i
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.CardBox
import com.elrirex.mes.ui.components.ConfirmDialog
import com.elrirex.mes.ui.components.EmptyView
import com.elrirex.mes.ui.components.ErrorView
import com.elrirex.mes.ui.components.LoadingView
import com.elrirex.mes.ui.components.SectionTitle
import com.elrirex.mes.ui.components.rememberApi
import com.elrirex.mes.ui.theme.blueInfo
import com.elrirex.mes.ui.theme.grayMuted
import com.elrirex.mes.ui.theme.greenPrimary
import com.elrirex.mes.ui.theme.redAlert
import com.elrirex.mes.util.dateText
import com.elrirex.mes.util.qty
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import kotlin.coroutines.resume

/** 工单：列表（进度 = 已完成 / 计划），点开看详情。 */
@Composable
fun WorkOrdersScreen() {
    // While an id is set the detail replaces the list entirely; because of the early return, the
    // list's rememberApi state leaves the composition and is created afresh when the user comes
    // back.
    var openId by remember { mutableStateOf<Int?>(null) }
    val id = openId
    if (id != null) {
        WorkOrderDetailScreen(id) { openId = null }
        return
    }
    val api = rememberApi("work_orders")
    val rows = api.state.data.a("items")
    // Order matters: an error wins even over rows already loaded, and the spinner shows only while
    // there are no rows, so a refresh keeps the current list on screen.
    when {
        api.state.error != null -> ErrorView(api.state.error.orEmpty()) { api.refresh() }
        api.state.loading && rows.isEmpty() -> LoadingView()
        rows.isEmpty() -> EmptyView("暂无工单")
        else -> LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keys come from each row's id and must be unique, since LazyColumn rejects duplicate
            // keys.
            items(rows, key = { it.i("id") }) { o ->
                CardBox(onClick = OpenOrderAction({ openId = it }, o)) {
                    with(OrderCardContent(o, o.d("plan_qty"), o.d("done_qty"))) { Content() }
                }
            }
        }
    }
}

/** 工单详情：详情卡片（基本信息 / 备料 / 操作）、打印与关闭、检验记录、制令图纸。 */
@Composable
private fun WorkOrderDetailScreen(id: Int, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A counter whose value is passed as refreshKey; the state object itself goes to
    // WorkOrderDetailItem and WorkOrderActionRunner.
    val reload = remember { mutableStateOf(0) }
    val api = rememberApi("work_orders/$id", refreshKey = reload.value)
    // These flags stay as MutableState objects rather than delegated properties because the
    // holders themselves are handed to helper classes; confirmClose is only touched in this
    // function, so it uses by.
    val loadingDrawings = remember { mutableStateOf(false) }
    val drawings = remember { mutableStateListOf<JSONObject>() }
    val showDrawingsDialog = remember { mutableStateOf(false) }
    val releaseRoutingId = remember { mutableStateOf("") }
    val showReleaseDialog = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val changeRoutingId = remember { mutableStateOf("") }
    val showChangeRouting = remember { mutableStateOf(false) }
    val viewDrawing = remember { mutableStateOf<JSONObject?>(null) }
    var confirmClose by remember { mutableStateOf(false) }
    BackHandler(onBack = onBack)
    val order = api.state.data
    Column(Modifier.fillMaxSize()) {
        TextButton(onClick = onBack) { Text("‹ 工单列表") }
        when {
            api.state.error != null -> ErrorView(api.state.error.orEmpty()) { api.refresh() }
            // Until the loaded object has an id the spinner stays, so the cards never render from
            // an empty object.
            !order.has("id") -> LoadingView()
            else -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item {
                    with(
                        WorkOrderDetailItem(
                            order, scope, context, id, loadingDrawings, drawings, showDrawingsDialog,
                            releaseRoutingId, showReleaseDialog, saving, reload, changeRoutingId, showChangeRouting,
                        )
                    ) { Content() }
                }
                item {
                    ActionRow(
                        { ActionChip("打印工单", blueInfo, onClick = WorkOrderPrintAction(scope, order, context)) },
                        {
                            // Closing is offered only to managers and only while the order is
                            // released or in progress; the chip is disabled while another action
                            // is saving.
                            val open = order.s("status") == "released" || order.s("status") == "in_progress"
                            if (open && Session.isManager()) ActionChip("关闭工单", redAlert, !saving.value) { confirmClose = true }
                        },
                    )
                }
                item { SectionTitle("检验记录") }
                val inspections = order.a("inspections")
                // With no inspections a single placeholder item is added, and items(inspections)
                // adds nothing.
                if (inspections.isEmpty()) item { Text("暂无检验记录", color = grayMuted, fontSize = 12.sp) }
                items(inspections) { r ->
                    CardBox {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("第${r.s("seq")}道 ${r.s("process_name")}", Modifier.weight(1f), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            // Unknown result codes are shown as they come and, not being pass, in
                            // red; for example rework shows 返工 in red.
                            val result = r.s("result")
                            Text(
                                when (result) { "pass" -> "合格"; "rework" -> "返工"; "scrap" -> "报废"; else -> result },
                                color = if (result == "pass") greenPrimary else redAlert, fontSize = 12.sp,
                            )
                        }
                        Text(
                            "检验 ${r.d("check_qty").qty()} · 合格 ${r.d("qualified_qty").qty()} · 不良 ${r.d("defect_qty").qty()}" +
                                " · ${r.s("inspector_name")} · ${r.s("created_at").dateText()}",
                            color = grayMuted, fontSize = 11.sp,
                        )
                    }
                }
            }
        }
    }
    // The confirm handler hides the dialog first, then starts the close action through a fresh
    // WorkOrderActionRunner sharing the same saving flag and reload counter.
    ConfirmDialog(confirmClose, "关闭工单", "确定关闭工单 ${order.s("order_no")}？", "关闭", {
        confirmClose = false
        WorkOrderActionRunner(scope, saving, id, context, reload)("close")
    }, { confirmClose = false })
    if (showDrawingsDialog.value) AlertDialog(
        onDismissRequest = { showDrawingsDialog.value = false },
        title = { Text("制令图纸") },
        text = {
            when {
                // Loading is checked before emptiness, so the empty message does not appear while
                // drawings are still being fetched.
                loadingDrawings.value -> LoadingView("图纸加载中…")
                drawings.isEmpty() -> EmptyView("暂无图纸")
                else -> LazyColumn(Modifier.heightIn(max = 420.dp), content = DrawingListContent(drawings, viewDrawing))
            }
        },
        confirmButton = { TextButton(onClick = { showDrawingsDialog.value = false }) { Text("关闭") } },
    )
    // The viewer opens for whichever drawing is stored in viewDrawing and closes by clearing it on
    // dismiss.
    viewDrawing.value?.let { DrawingViewerDialog(it) { viewDrawing.value = null } }
}

/** 详情卡片的操作：开工（加急单标红）、免检放行；可发货时给出提示（发货在发货模块）。 */
@Composable
internal fun ActionRowButtons(
    canRelease: Boolean,
    canSkip: Boolean,
    canShip: Boolean,
    status: String,
    isUrgent: Boolean,
    onReleaseClick: () -> Unit,
    onSkipClick: () -> Unit,
) {
    // Returning before the Spacer means no gap is added when none of the three actions applies.
    if (!canRelease && !canSkip && !canShip) return
    Spacer(Modifier.height(6.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Urgent orders get a red start chip instead of green; the callback is the same either
        // way.
        if (canRelease) ActionChip(if (isUrgent) "加急开工" else "开工", if (isUrgent) redAlert else greenPrimary, onClick = onReleaseClick)
        if (canSkip) ActionChip("免检放行", blueInfo, onClick = onSkipClick)
        // Only completed is told apart; any other status with canShip true reads as released and
        // ready to ship.
        if (canShip) Text(if (status == "completed") "已完工，可发货" else "已放行，可发货", color = greenPrimary, fontSize = 12.sp)
    }
}

/**
 * 选一个文件，作为 targetType/targetId 单据的 category 类附件上传（label 为附件名目），结果以 toast 提示。
 * 文件选择走当前 Activity 的 ActivityResultRegistry，取消选择则什么也不做。
 */
suspend fun uploadAttachment(context: Context, targetType: String, targetId: Int, category: String, label: String) {
    // A context that is not a ComponentActivity gives no registry to use, so the function returns
    // without any toast.
    val activity = context as? ComponentActivity ?: return
    // Registers directly with the activity's registry instead of a composable launcher, so this
    // suspend function can run from any coroutine; the callback resumes it with the chosen Uri or
    // null.
    val uri = suspendCancellableCoroutine<Uri?> { cont ->
        var launcher: ActivityResultLauncher<Array<String>>? = null
        launcher = activity.activityResultRegistry.register("upload_$category", ActivityResultContracts.OpenDocument()) {
            // Unregisters before resuming so the key is released once the picker answers; if the
            // coroutine is cancelled first, the cancellation handler drops it instead.
            launcher?.unregister()
            cont.resume(it)
        }
        cont.invokeOnCancellation { launcher.unregister() }
        launcher.launch(arrayOf("*/*"))
    } ?: return
    // Reading the file and uploading both run inside withContextIo, so any exception, including a
    // read failure, becomes a failed Result instead of escaping.
    val result = withContextIo {
        // An unreadable file throws ApiException with its own message, which then appears in the
        // failure toast.
        val (bytes, name, mime) = context.readUri(uri) ?: throw ApiException("无法读取所选文件")
        Api.upload(
            "attachments/upload", bytes, name, mime,
            mapOf("target_type" to targetType, "target_id" to targetId.toString(), "category" to category, "label" to label),
        )
    }
    // Success uses the short toast; failure shows the exception message, or the fallback text, for
    // the longer duration.
    result.onSuccess { context.toast("${label}已上传", success = true) }
        .onFailure { context.toast(it.friendlyMessage("上传失败")) }
}

/** 提示；失败提示停留久一些。 */
fun Context.toast(msg: String, success: Boolean = false) =
    Toast.makeText(this, msg, if (success) Toast.LENGTH_SHORT else Toast.LENGTH_LONG).show()

/** 给用户看的错误文字；没有错误或没有说明时用 fallback。 */
fun Throwable?.friendlyMessage(fallback: String): String = this?.message?.takeIf { it.isNotBlank() } ?: fallback
