package com.elrirex.mes.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elrirex.mes.data.Api
import com.elrirex.mes.data.a
import com.elrirex.mes.data.d
import com.elrirex.mes.data.i
import com.elrirex.mes.data.s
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
import com.elrirex.mes.ui.theme.grayMuted
import com.elrirex.mes.util.qty
import com.elrirex.mes.util.toast
import com.elrirex.mes.util.today
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlin.math.abs

/** 通知带过来的任务 id，车间报工页打开时取走并打开其详情。 */
internal var pendingTaskId: Int? = null

/** 车间报工：我的工序任务按工单分组（点工单头展开/收起），开始、报工，点任务看详情和图纸。 */
@Composable
fun TasksScreen() {
    val reload = remember { mutableStateOf(0) }
    val api = rememberApi("tasks", refreshKey = reload.value)
    val expanded = remember { mutableStateMapOf<Int, Boolean>() }
    val detailTaskId = remember { mutableStateOf(pendingTaskId.also { pendingTaskId = null }) }
    val startTask = remember { mutableStateOf<JSONObject?>(null) }
    val reportTask = remember { mutableStateOf<JSONObject?>(null) }
    val rows = api.state.data.a("items")
    when {
        api.state.error != null -> ErrorView(api.state.error.orEmpty()) { api.refresh() }
        api.state.loading && rows.isEmpty() -> LoadingView()
        rows.isEmpty() -> EmptyView("暂无工序任务")
        else -> LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            rows.groupBy { it.i("work_order_id") }.forEach { (woId, list) ->
                val open = expanded[woId] ?: false
                item(key = "wo-$woId") { TasksScreenTaskGroup(list.first(), woId, open, expanded, list) }
                if (open) items(list.size, key = { TasksScreenTaskKey(list[it]) }) {
                    TasksScreenItemContent(list, detailTaskId, startTask, reportTask, it)
                }
            }
        }
    }
    detailTaskId.value?.let { id ->
        TaskDetailSheet(id, reload.value, startTask, reportTask, { reload.value++ }) { detailTaskId.value = null }
    }
    StartTaskDialog(startTask) { reload.value++ }
    ReportDialog(reportTask) { reload.value++ }
}

/** 设备 / 班次；未派设备时为“未分配”。 */
internal fun equipmentAndShift(task: JSONObject): String =
    listOf(task.s("equipment_name"), task.s("shift")).filter { it.isNotBlank() }.joinToString(" / ").ifBlank { "未分配" }

/** 任务详情（底部弹出）：任务卡片（开始 / 报工 / 派工）和所属工单的图纸，点图纸打开查看器。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TaskDetailSheet(
    taskId: Int,
    reloadKey: Int,
    startTask: MutableState<JSONObject?>,
    reportTask: MutableState<JSONObject?>,
    onChanged: () -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf("") }
    val task = remember { mutableStateOf<JSONObject?>(null) }
    val loadingDrawings = remember { mutableStateOf(false) }
    val drawingsError = remember { mutableStateOf("") }
    val drawings = remember { mutableStateListOf<JSONObject>() }
    val viewDrawing = remember { mutableStateOf<JSONObject?>(null) }
    val assignTask = remember { mutableStateOf<JSONObject?>(null) }
    val equipmentId = remember { mutableStateOf("") }
    val inspectItems = remember { mutableStateOf("") }
    val load = remember(taskId) { TaskDetailSheetLoadTask(scope, loading, error, taskId, task, loadingDrawings, drawingsError, drawings) }
    LaunchedEffect(taskId, reloadKey) { load() }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        LazyColumn(
            Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val t = task.value
            when {
                error.value.isNotBlank() -> item { ErrorView(error.value, load) }
                t == null -> item { LoadingView() }
                else -> {
                    item {
                        Text("${t.s("order_no")} · ${t.s("product_name")} / ${t.s("model")}", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    }
                    item {
                        CardBox { TaskCardContent(t, t.i("is_outsource") == 1, startTask, reportTask, assignTask, equipmentId, inspectItems) }
                    }
                    item { SectionTitle("图纸") }
                    when {
                        loadingDrawings.value -> item { LoadingView("图纸加载中…") }
                        drawingsError.value.isNotBlank() -> item {
                            ErrorView(drawingsError.value, TaskDetailSheetLoadDrawings(t, scope, loadingDrawings, drawingsError, drawings))
                        }
                        drawings.isEmpty() -> item { EmptyView("暂无图纸") }
                        else -> DrawingListContent(drawings, viewDrawing)(this)
                    }
                }
            }
        }
    }
    viewDrawing.value?.let { DrawingViewerDialog(it) { viewDrawing.value = null } }
    AssignTaskDialog(assignTask, equipmentId, inspectItems, onChanged)
}

/** 开始加工的确认；确认后把任务置为进行中。 */
@Composable
internal fun StartTaskDialog(startTask: MutableState<JSONObject?>, onStarted: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val task = startTask.value
    ConfirmDialog(
        task != null, "开始加工", "确定开始第 ${task?.i("seq")} 道 · ${task?.s("process_name")}？", "开始",
        {
            startTask.value = null
            scope.launch {
                withContextIo { Api.post("tasks/${task?.i("id")}/start") }
                    .onSuccess { toast(context, "已开始加工"); onStarted() }
                    .onFailure { toast(context, readable(it)) }
            }
        },
        { startTask.value = null },
    )
}

/** 报工：数量、合格、不良及原因、工时、日期、备注，超出剩余可报时可勾选允许超产，可勾选完成本工序。 */
@Composable
internal fun ReportDialog(reportTask: MutableState<JSONObject?>, onSaved: () -> Unit) {
    val task = reportTask.value ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val reportQty = remember(task) { mutableStateOf("") }
    val qualifiedQty = remember(task) { mutableStateOf("") }
    val defectQty = remember(task) { mutableStateOf("") }
    val defectReason = remember(task) { mutableStateOf("") }
    val workHours = remember(task) { mutableStateOf("") }
    val reportDate = remember(task) { mutableStateOf(today()) }
    val remark = remember(task) { mutableStateOf("") }
    val allowOverproduce = remember(task) { mutableStateOf(false) }
    val finishTask = remember(task) { mutableStateOf(false) }
    val saving = remember(task) { mutableStateOf(false) }
    val error = remember(task) { mutableStateOf("") }
    val remaining = task.d("remaining_qty")
    val report = reportQty.value.toDoubleOrNull() ?: 0.0
    val overproduce = report > remaining
    FormDialog(true, "报工 · 第 ${task.i("seq")} 道 ${task.s("process_name")}", saving.value, { reportTask.value = null }, {
        val defect = defectQty.value.toDoubleOrNull() ?: 0.0
        // A blank qualified quantity means the rest of the report is qualified.
        val qualified = qualifiedQty.value.toDoubleOrNull() ?: (report - defect)
        when {
            report <= 0 -> error.value = "请填写报工数量"
            qualified < 0 || defect < 0 || abs(qualified + defect - report) > 1e-6 -> error.value = "合格数量 + 不良数量须等于报工数量"
            else -> {
                saving.value = true
                error.value = ""
                scope.launch {
                    saveReport(
                        task, report, qualified, defect, workHours, defectReason, remark, reportDate,
                        overproduce, allowOverproduce, finishTask, saving, error,
                    ) {
                        reportTask.value = null
                        toast(context, "报工成功")
                        onSaved()
                    }
                }
            }
        }
    }) {
        Text("计划 ${qty(task.d("plan_qty"))} · 已完成 ${qty(task.d("done_qty"))} · 剩余可报 ${qty(remaining)}", color = grayMuted, fontSize = 12.sp)
        NumberField("报工数量", reportQty.value, ReportQtyChange(reportQty))
        NumberField("合格数量", qualifiedQty.value, QualifiedQtyChange(qualifiedQty))
        NumberField("不良数量", defectQty.value, DefectQtyChange(defectQty))
        AppTextField("不良原因", defectReason.value, DefectReasonChange(defectReason))
        NumberField("工时（小时）", workHours.value, WorkHoursChange(workHours))
        AppTextField("报工日期", reportDate.value, ReportDateChange(reportDate))
        AppTextField("备注", remark.value, RemarkChange(remark), singleLine = false)
        if (overproduce) CheckboxField("允许超产", allowOverproduce.value, AllowOverproduceChange(allowOverproduce))
        CheckboxField("完成本工序", finishTask.value, FinishTaskChange(finishTask))
        ApiErrorText(error.value.ifBlank { null })
    }
}

/** 派工（主管）：给任务指定设备和检验项目。 */
@Composable
internal fun AssignTaskDialog(
    assignTask: MutableState<JSONObject?>,
    equipmentId: MutableState<String>,
    inspectItems: MutableState<String>,
    onSaved: () -> Unit,
) {
    val task = assignTask.value ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val equipment = rememberApi("equipment").state.data.a("items")
    val saving = remember(task) { mutableStateOf(false) }
    val error = remember(task) { mutableStateOf<String?>(null) }
    FormDialog(true, "派工 · 第 ${task.i("seq")} 道 ${task.s("process_name")}", saving.value, { assignTask.value = null }, {
        saving.value = true
        error.value = null
        val body = JSONObject().put("equipment_id", equipmentId.value.toIntOrNull() ?: 0).put("inspect_items", inspectItems.value.trim())
        scope.launch {
            val r = withContextIo { Api.post("tasks/${task.i("id")}/assign", body) }
            saving.value = false
            r.onFailure { error.value = readable(it) }.onSuccess {
                assignTask.value = null
                toast(context, "派工已保存")
                onSaved()
            }
        }
    }) {
        PickerField("设备", equipmentId.value, equipment.toPickerOptions("id", "name", "code", "shift"), { equipmentId.value = it.id })
        AppTextField("检验项目", inspectItems.value, { inspectItems.value = it }, singleLine = false)
        ApiErrorText(error.value)
    }
}
