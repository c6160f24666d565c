/*
 * Provides the quality inspection screen, with three tabs that share one set of state: a
 * registration form, pending operations grouped by order number, and past inspection records
 * grouped the same way. The form looks up the chosen operation by id in the qc_records/tasks list.
 * Its submit validates the quantities and posts one record to qc_records, then clears the form and
 * refreshes both lists. Choosing an operation in the pending tab or in the picker dialog writes
 * taskId, and the pending tab also switches back to the form. The module argument only decides
 * whether a record is sent as a first-piece or a process inspection.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.window.Dialog
import com.elrirex.mes.data.Api
import com.elrirex.mes.data.a
import com.elrirex.mes.data.d
import com.elrirex.mes.data.i
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.ApiErrorText
import com.elrirex.mes.ui.components.AppTextField
import com.elrirex.mes.ui.components.CardBox
import com.elrirex.mes.ui.components.EmptyView
import com.elrirex.mes.ui.components.ErrorView
import com.elrirex.mes.ui.components.LoadingView
import com.elrirex.mes.ui.components.NumberField
import com.elrirex.mes.ui.components.PickerBox
import com.elrirex.mes.ui.components.SectionTitle
import com.elrirex.mes.ui.components.SelectField
import com.elrirex.mes.ui.components.onIo
import com.elrirex.mes.ui.components.readable
import com.elrirex.mes.ui.components.rememberApi
import com.elrirex.mes.ui.theme.grayMuted
import com.elrirex.mes.ui.theme.greenPrimary
import com.elrirex.mes.ui.theme.redAlert
import com.elrirex.mes.util.dateText
import com.elrirex.mes.util.qty
import com.elrirex.mes.util.toast
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

/** 扫码报工的“首检 / 质检报工”、质检通知带过来的工序 id，质检页打开时取走。 */
internal var pendingInspectTaskId = ""

/**
 * Option lists are value and label pairs, and a blank value means none; defect types use their
 * label text as the stored value.
 */
private val defectTypes = listOf("" to "无", "尺寸超差" to "尺寸超差", "表面缺陷" to "表面缺陷", "裂纹" to "裂纹", "其他" to "其他")
/**
 * The form starts on pass and returns to it after each successful submit.
 */
private val inspectResults = listOf("pass" to "合格", "rework" to "返工", "scrap" to "报废")
private val flawResults = listOf("" to "未探伤", "pass" to "探伤合格", "fail" to "探伤不合格")
/**
 * Presets are plain names used as both value and label in the preset picker.
 */
private val dimPresets = listOf("主轴颈直径", "连杆颈直径", "总长", "圆度", "径向跳动", "表面粗糙度")

/**
 * A result value not found in inspectResults is shown as it is.
 */
private fun resultLabel(result: String) = inspectResults.firstOrNull { it.first == result }?.second ?: result

/**
 * 质检登记（qc_record 质检报工 / first 首检）：选工序（按工单分组）、填检验 / 合格 / 不良数量、不良类型、结果、
 * 探伤结果与尺寸检验项目后提交；待检工序按工单列出；检验记录按工单分组展开。
 */
@Composable
fun QualityScreen(module: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var tab by remember { mutableStateOf("form") }
    // The pending id is taken and cleared on first composition, so it preselects an operation only
    // the first time the screen opens.
    val taskId = remember { mutableStateOf(pendingInspectTaskId.also { pendingInspectTaskId = "" }) }
    val tasksApi = rememberApi("qc_records/tasks")
    val recordsApi = rememberApi("qc_records")
    val tasks = tasksApi.state.data.a("items")
    // Grouping keeps the order in which order numbers first appear, and keeps task order within
    // each group.
    val taskGroups = tasks.groupBy { it.s("order_no") }
    // Three separate open maps serve the picker dialog, the pending tab and the records tab, so
    // expanding a group in one leaves the others unchanged; all start collapsed.
    val groupOpen = remember { mutableStateMapOf<String, Boolean>() }
    val pendingOpen = remember { mutableStateMapOf<String, Boolean>() }
    val recordOpen = remember { mutableStateMapOf<String, Boolean>() }
    // This flag controls whether the operation picker dialog is shown.
    val expanded = remember { mutableStateOf(false) }
    val checkQty = remember { mutableStateOf("") }
    val qualifiedQty = remember { mutableStateOf("") }
    val defectQty = remember { mutableStateOf("") }
    val defectType = remember { mutableStateOf("") }
    val inspectResult = remember { mutableStateOf("pass") }
    val flawResult = remember { mutableStateOf("") }
    val flawRemark = remember { mutableStateOf("") }
    val remark = remember { mutableStateOf("") }
    // Entries are edited in place through their own properties; the list itself changes only when
    // entries are added, removed or cleared.
    val dims = remember { mutableStateListOf<DimEntry>() }
    val presetPicker = remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The task is looked up by id on every composition, so if a refresh drops the chosen
    // operation, task becomes null and submit refuses.
    val task = tasks.firstOrNull { it.s("id") == taskId.value }

    fun submit() {
        val check = checkQty.value.toDoubleOrNull()
        val qualified = qualifiedQty.value.toDoubleOrNull()
        // A blank defect count is treated as 0, while a blank check or qualified count fails
        // validation.
        val defect = defectQty.value.ifBlank { "0" }.toDoubleOrNull()
        // Checks run in order and the first failure sets the message: check 10 with qualified 8
        // and defect 1 fails the sum rule, while 8 and 2 passes. The 1e-6 tolerance absorbs
        // rounding in decimal quantities.
        error = when {
            task == null -> "请选择检验工序"
            check == null || check <= 0 -> "检验数量须大于 0"
            qualified == null || defect == null || qualified < 0 || defect < 0 -> "请填写正确的合格 / 不良数量"
            abs(qualified + defect - check) > 1e-6 -> "合格数量 + 不良数量须等于检验数量"
            else -> null
        }
        // Task is checked again so it can be smart-cast below, because the compiler cannot link it
        // to error; the when above already sets error whenever task is null.
        if (error != null || task == null) return
        // Only the module value first gives a first-piece record; any other value is recorded as a
        // process inspection.
        val body = JSONObject().put("task_id", task.i("id")).put("inspect_type", if (module == "first") "first" else "process")
            .put("check_qty", check).put("qualified_qty", qualified).put("defect_qty", defect)
            .put("defect_type", defectType.value).put("result", inspectResult.value)
            .put("flaw_result", flawResult.value).put("flaw_remark", flawRemark.value).put("remark", remark.value)
            .put("dims", JSONArray(dims.filter { it.name.isNotBlank() }.map {
                // Dimension rows with a blank name are dropped, blank measurements are dropped
                // from actuals, and actualText is sent as actual.
                JSONObject().put("name", it.name).put("standard", it.standard).put("deviation", it.deviation)
                    .put("actual", it.actualText).put("actuals", JSONArray(it.actuals.filter { a -> a.isNotBlank() })).put("remark", it.remark)
            }))
        // Saving disables the submit button and changes its label until the post returns.
        saving = true
        scope.launch {
            val r = withContextIo { Api.post("qc_records", body) }
            saving = false
            // On success, every input except the chosen operation and the preset picker is reset,
            // so the same operation can be inspected again without reselecting it; on failure the
            // inputs stay for correction.
            r.onSuccess {
                toast(context, "检验已提交")
                // The inspection result is not in this list because it resets to pass, not to
                // blank.
                listOf(checkQty, qualifiedQty, defectQty, defectType, flawResult, flawRemark, remark).forEach { it.value = "" }
                inspectResult.value = "pass"
                dims.clear()
                // Both lists are refreshed so the inspection count of the operation and the record
                // list reflect the new record.
                tasksApi.refresh()
                recordsApi.refresh()
            }.onFailure { error = it.readable() }
        }
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        Box(Modifier.padding(vertical = 8.dp)) {
            ScrollTabs(listOf("form" to "检验登记", "pending" to "待检工序", "records" to "检验记录"), tab) { tab = it }
        }
        when (tab) {
            "form" -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                PickerBox(
                    "检验工序",
                    task?.let { "${it.s("order_no")} 第${it.i("seq")}道 ${it.s("process_name")}" }.orEmpty(),
                    if (tasksApi.state.loading) "加载中…" else "点击选择工序",
                ) { expanded.value = true }
                if (task != null) Text("${task.s("product_name")} / ${task.s("model")} · 已检 ${task.i("inspect_count")} 次", color = grayMuted, fontSize = 12.sp)
                NumberField("检验数量", checkQty.value, CheckQtyCallback(checkQty))
                NumberField("合格数量", qualifiedQty.value, QualifiedQtyCallback(qualifiedQty))
                NumberField("不良数量", defectQty.value, DefectQtyCallback(defectQty))
                SelectField("不良类型", defectTypes, defectType.value, DefectTypeCallback(defectType))
                SelectField("检验结果", inspectResults, inspectResult.value, InspectResultCallback(inspectResult))
                SelectField("探伤结果", flawResults, flawResult.value, FlawResultCallback(flawResult))
                AppTextField("探伤说明", flawRemark.value, FlawRemarkCallback(flawRemark))
                AppTextField("备注", remark.value, RemarkCallback(remark))
                SectionTitle("尺寸检验项目")
                ActionRow(
                    {
                        // Loading template dimensions needs a chosen operation; its model is read
                        // at the tap, and loadTemplateDims then runs through onIo on the same dims
                        // list.
                        ActionChip("按型号带出", enabled = task != null) {
                            val model = task?.s("model").orEmpty()
                            scope.launch { onIo { loadTemplateDims(model, dims) } }
                        }
                    },
                    { ActionChip("空白项目", onClick = AddDimCallback(dims)) },
                    { ActionChip("清空项目", redAlert, onClick = ClearDimsCallback(dims)) },
                )
                // The preset picker receives both the dims list and its own state, which
                // PresetPickerCallback updates.
                SelectField("常用项目", dimPresets.map { it to it }, presetPicker.value, PresetPickerCallback(dims, presetPicker))
                // Cards are drawn by index, so their numbering follows list order and changes when
                // entries are removed.
                dims.forEachIndexed { index, dim -> DimEntryCard(index, dim) }
                ApiErrorText(error)
                Button(onClick = { submit() }, enabled = !saving, modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
                    Text(if (saving) "提交中…" else "提交检验")
                }
            }
            "pending" -> when {
                // Loading is checked before error here, so an empty list shows the loading view
                // during a reload even when an error is set.
                tasksApi.state.loading && tasks.isEmpty() -> LoadingView()
                tasksApi.state.error != null -> ErrorView(tasksApi.state.error.orEmpty(), tasksApi.refresh)
                tasks.isEmpty() -> EmptyView("暂无待检工序")
                else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 12.dp)) {
                    taskGroups.forEach { (orderNo, group) ->
                        val open = pendingOpen[orderNo] ?: false
                        // Group keys carry a prefix, since LazyColumn keys must be unique across
                        // the whole list, task keys from InspectTaskKey included.
                        item(key = "pending-$orderNo") {
                            // The header gets the group's first task and its first uninspected
                            // task, which is null when every task in the group has been inspected.
                            GroupHeaderItem(orderNo, open, pendingOpen, group, group.first(), group.firstOrNull { it.i("inspect_count") == 0 })(this)
                        }
                        if (open) items(group, key = InspectTaskKey) { t ->
                            val done = t.i("inspect_count")
                            ListItem(
                                "第${t.i("seq")}道 ${t.s("process_name")}",
                                if (done > 0) "已检 $done 次 · ${resultLabel(t.s("inspect_result"))}" else "未检",
                            ) { TaskIdCallback(taskId)(t.s("id")); tab = "form" }
                        }
                    }
                }
            }
            else -> {
                val records = recordsApi.state.data.a("items")
                when {
                    recordsApi.state.loading && records.isEmpty() -> LoadingView()
                    recordsApi.state.error != null -> ErrorView(recordsApi.state.error.orEmpty(), recordsApi.refresh)
                    records.isEmpty() -> EmptyView("暂无检验记录")
                    else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Records are regrouped on every composition, keeping the order in which
                        // order numbers first appear.
                        records.groupBy { it.s("order_no") }.forEach { (orderNo, group) ->
                            val open = recordOpen[orderNo] ?: false
                            // Record group keys use their own prefix, apart from the pending tab's
                            // keys.
                            item(key = "qc-group-$orderNo") { QualityItemContent(orderNo, open, recordOpen, group, group.first()) }
                            if (open) items(group, key = QualityItemKey) { QualityRecordRow(it) }
                        }
                    }
                }
            }
        }
    }

    // Dismissal goes through CollapseTaskSelectAction, which receives the expanded state.
    if (expanded.value) Dialog(onDismissRequest = CollapseTaskSelectAction(expanded)) {
        Surface(shape = RoundedCornerShape(12.dp)) {
            // A fixed height keeps the dialog's list scrolling inside it, whatever the number of
            // groups.
            Column(Modifier.fillMaxWidth().height(420.dp)) {
                Text("选择检验工序", Modifier.padding(12.dp), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                if (tasks.isEmpty()) EmptyView("暂无可检工序")
                else GroupedTaskLazyListContent(taskGroups, groupOpen, TaskIdCallback(taskId), expanded, taskId.value)
            }
        }
    }
}

/** 一个尺寸检验项目：名称、标准、公差、实测值（可多次）与说明。 */
@Composable
private fun DimEntryCard(index: Int, dim: DimEntry) {
    CardBox {
        // Edits write directly into the entry rather than into a separate state copy.
        AppTextField("项目${index + 1}", dim.name, { dim.name = it })
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(Modifier.weight(1f)) { AppTextField("标准", dim.standard, { dim.standard = it }) }
            Box(Modifier.weight(1f)) { AppTextField("公差", dim.deviation, { dim.deviation = it }) }
        }
        // Each measurement is edited by its index in actuals, and a re-measure appends a blank one
        // that submit drops if it is left blank.
        dim.actuals.forEachIndexed { i, v -> AppTextField("实测${i + 1}", v, { dim.actuals[i] = it }) }
        ActionRow({ ActionChip("再测一次") { dim.actuals.add("") } })
        AppTextField("说明", dim.remark, { dim.remark = it })
    }
}

/** 一条检验记录：工序与类型、结果、数量、不良类型、探伤、尺寸项目、备注、检验员与日期。 */
@Composable
private fun QualityRecordRow(r: JSONObject) {
    CardBox {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Any inspection type other than first is shown as a process inspection.
            val type = if (r.s("inspect_type") == "first") "首件检验" else "过程检验"
            Text("第${r.s("seq")}道 ${r.s("process_name")} · $type", Modifier.weight(1f), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // Only pass is shown green; rework, scrap and unknown values are shown red.
            Text(resultLabel(r.s("result")), color = if (r.s("result") == "pass") greenPrimary else redAlert, fontSize = 12.sp)
        }
        Text(
            "检验 ${r.d("check_qty").qty()} · 合格 ${r.d("qualified_qty").qty()} · 不良 ${r.d("defect_qty").qty()}" +
                r.s("defect_type").let { if (it.isBlank()) "" else "（$it）" },
            color = grayMuted, fontSize = 11.sp,
        )
        if (r.s("flaw_result").isNotBlank()) {
            // A flaw value missing from flawResults is shown as it is, and a non-blank flaw remark
            // is appended after a colon.
            val flaw = flawResults.firstOrNull { it.first == r.s("flaw_result") }?.second ?: r.s("flaw_result")
            Text(flaw + r.s("flaw_remark").let { if (it.isBlank()) "" else "：$it" }, fontSize = 11.sp)
        }
        // A blank actual value is shown as a dash next to its standard and deviation.
        r.a("dims").forEach { d ->
            Text("${d.s("name")}：${d.s("actual").ifBlank { "—" }}（${d.s("standard")} ${d.s("deviation")}）", fontSize = 11.sp)
        }
        if (r.s("remark").isNotBlank()) Text("备注：${r.s("remark")}", fontSize = 11.sp)
        // The inspector name is followed by the creation time formatted through dateText.
        Text("${r.s("inspector_name")} · ${r.s("created_at").dateText()}", color = grayMuted, fontSize = 11.sp)
    }
}
