package com.elrirex.mes.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elrirex.mes.data.Api
import com.elrirex.mes.data.Session
import com.elrirex.mes.data.a
import com.elrirex.mes.data.d
import com.elrirex.mes.data.getObjectList
import com.elrirex.mes.data.getStringOrDefault
import com.elrirex.mes.data.i
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.ApiController
import com.elrirex.mes.ui.components.ApiErrorText
import com.elrirex.mes.ui.components.AppTextField
import com.elrirex.mes.ui.components.ConfirmDialog
import com.elrirex.mes.ui.components.EmptyView
import com.elrirex.mes.ui.components.ErrorView
import com.elrirex.mes.ui.components.FormDialog
import com.elrirex.mes.ui.components.LoadingView
import com.elrirex.mes.ui.components.NumberField
import com.elrirex.mes.ui.components.SearchField
import com.elrirex.mes.ui.components.SelectField
import com.elrirex.mes.ui.components.onIo
import com.elrirex.mes.ui.components.readable
import com.elrirex.mes.ui.components.rememberApi
import com.elrirex.mes.ui.components.toastShort
import com.elrirex.mes.ui.theme.GreenPrimary
import com.elrirex.mes.ui.theme.grayMuted
import com.elrirex.mes.ui.theme.greenPrimary
import com.elrirex.mes.ui.theme.pageBg
import com.elrirex.mes.util.qty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// State get/set helpers of the base-data screens: one copy each, shared by every screen here.
private fun getKeyword(keyword: MutableState<String>): String = keyword.value

private fun setKeyword(keyword: MutableState<String>, value: String) { keyword.value = value }

private fun getShowEditor(showEditor: MutableState<Boolean>): Boolean = showEditor.value

private fun setShowEditor(showEditor: MutableState<Boolean>, value: Boolean) { showEditor.value = value }

private fun getEditing(editing: MutableState<JSONObject?>): JSONObject? = editing.value

private fun setEditing(editing: MutableState<JSONObject?>, value: JSONObject?) { editing.value = value }

fun getValues(values: MutableState<Map<String, String>>): Map<String, String> = values.value

fun setValues(values: MutableState<Map<String, String>>, value: Map<String, String>) { values.value = value }

private fun getSaving(saving: MutableState<Boolean>): Boolean = saving.value

private fun setSaving(saving: MutableState<Boolean>, value: Boolean) { saving.value = value }

private fun getFormError(formError: MutableState<String?>): String? = formError.value

private fun setFormError(formError: MutableState<String?>, value: String?) { formError.value = value }

private fun getDeleteTarget(deleteTarget: MutableState<JSONObject?>): JSONObject? = deleteTarget.value

fun setDeleteTarget(deleteTarget: MutableState<JSONObject?>, value: JSONObject?) { deleteTarget.value = value }

@Composable
private fun SimpleCrudScreen(
    resource: String,
    title: String,
    fields: List<CrudField>,
    subtitle: (JSONObject) -> String
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var keyword by remember { mutableStateOf("") }
    val editingState = remember { mutableStateOf<JSONObject?>(null) }
    val editing by editingState
    val showEditorState = remember { mutableStateOf(false) }
    var showEditor by showEditorState
    val deleteTargetState = remember { mutableStateOf<JSONObject?>(null) }
    var deleteTarget by deleteTargetState
    val valuesState = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var values by valuesState
    val savingState = remember { mutableStateOf(false) }
    val saving by savingState
    val formErrorState = remember { mutableStateOf<String?>(null) }
    val formError by formErrorState
    // keyword is sent as the query parameter and also passed as the last argument, so each change
    // to the search text changes the request.
    val api = rememberApi(resource, mapOf("keyword" to keyword), keyword)

    // A null row opens an empty form for a new record.
    fun openEditor(row: JSONObject?) = openEditor(fields, editingState, valuesState, formErrorState, showEditorState, row)

    Box(modifier = Modifier.fillMaxSize().background(pageBg)) {
        Column(modifier = Modifier.fillMaxSize()) {
            Box(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                SearchField(keyword, { keyword = it }, "搜索$title")
            }
            when {
                api.state.loading -> LoadingView()
                api.state.error != null -> ErrorView(api.state.error ?: "加载失败", api.refresh)
                else -> {
                    val rows = api.state.data.a("items")
                    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // An empty list still shows the footer below the empty-state text.
                        if (rows.isEmpty()) item { EmptyText(title) }
                        items(rows.size) { CrudItemContent(rows, fields, subtitle, editingState, valuesState, formErrorState, showEditorState, deleteTargetState)(this, it) }
                        item { Footer() }
                    }
                }
            }
        }
        // Only managers get the add button (and, in each row, edit and delete).
        if (Session.isManager()) {
            ExtendedFloatingActionButton(
                text = { AddLabel() },
                icon = { Icon(Icons.Filled.Add, contentDescription = null) },
                onClick = { openEditor(null) },
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
                containerColor = GreenPrimary,
                contentColor = Color.White
            )
        }
    }
    // The dialog is driven by showEditor rather than by editing, because a null editing value is
    // how a new record is represented.
    if (showEditor) {
        FormDialog(
            visible = true,
            title = if (editing == null) "新增$title" else "编辑$title",
            saving = saving,
            onDismiss = { showEditor = false },
            onConfirm = {
                submit(fields, scope, editingState, valuesState, savingState, formErrorState, resource, api, context, title, showEditorState)
            }
        ) {
            fields.forEach { field ->
                when {
                    // A missing value shows as "1", the same default a new record gets in
                    // openEditor.
                    field.status -> SelectField(field.label, listOf("1" to "启用", "0" to "停用"), values[field.key] ?: "1", { values = values + (field.key to it) })
                    field.numeric -> NumberField(field.label, values[field.key] ?: "", { values = values + (field.key to it) })
                    field.wide -> AppTextField(field.label, values[field.key] ?: "", { values = values + (field.key to it) }, singleLine = false)
                    else -> AppTextField(field.label, values[field.key] ?: "", { values = values + (field.key to it) })
                }
            }
            ApiErrorText(formError)
        }
    }
    // The row is kept here only while the confirm dialog is open. Confirming clears it before
    // launching the delete. The prompt shows the code when the name is blank.
    deleteTarget?.let { row ->
        ConfirmDialog(
            true,
            "删除确认",
            "确定删除「${row.s("name").ifBlank { row.s("code") }}」吗？",
            "删除",
            { deleteTarget = null; scope.launch { deleteSimpleCrudRow(resource, row, context, api) } }
        ) { deleteTarget = null }
    }
}

/**
 * Turns a row value into the string the form edits. A status is read as an integer and written
 * back as "1" or "0", matching the SelectField options. Numeric values go through qty.
 */
private fun valueOf(row: JSONObject, field: CrudField): String = when {
    field.status -> row.i(field.key).toString()
    field.numeric -> qty(row.d(field.key))
    else -> row.s(field.key)
}

fun openEditor(
    fields: List<CrudField>,
    editing: MutableState<JSONObject?>,
    values: MutableState<Map<String, String>>,
    formError: MutableState<String?>,
    showEditor: MutableState<Boolean>,
    row: JSONObject?,
) {
    setEditing(editing, row)
    setValues(values,
        if (row == null) fields.associate { it.key to if (it.status) "1" else it.defaultValue }
        else fields.associate { it.key to valueOf(row, it) }
    )
    // Reopening the editor drops any error left from an earlier form.
    setFormError(formError, null)
    setShowEditor(showEditor, true)
}

// 提交表单：按字段类型组装请求体
private fun submit(
    fields: List<CrudField>,
    scope: CoroutineScope,
    editing: MutableState<JSONObject?>,
    values: MutableState<Map<String, String>>,
    saving: MutableState<Boolean>,
    formError: MutableState<String?>,
    resource: String,
    api: ApiController,
    context: Context,
    title: String,
    showEditor: MutableState<Boolean>,
) {
    val body = JSONObject()
    // An id is only included when an existing row is being edited, so a new record is submitted
    // without one.
    getEditing(editing)?.let { body.put("id", it.i("id")) }
    for (field in fields) {
        val raw = getValues(values)[field.key].orEmpty()
        when {
            // Status fields go out as integers. Blank or non-integer text falls back to 1, so "0"
            // sends 0 but "" sends 1.
            field.status -> body.put(field.key, raw.toIntOrNull() ?: 1)
            // Numeric fields go out as doubles. "12.5" sends 12.5, while blank or unparseable text
            // sends 0.0 instead of failing.
            field.numeric -> body.put(field.key, raw.toDoubleOrNull() ?: 0.0)
            else -> body.put(field.key, raw)
        }
    }
    // The previous error is cleared before the request starts, so a stale message never sits
    // beside a new attempt.
    setSaving(saving, true); setFormError(formError, null)
    scope.launch {
        val result = runCatching { onIo(PostResourceCall(resource, body)) }
        // Saving is cleared on both success and failure, before any result is shown.
        setSaving(saving, false)
        // On failure the editor stays open and shows the readable error text.
        result.exceptionOrNull()?.let { setFormError(formError, it.readable()) }
        if (result.isSuccess) {
            // Only a successful save closes the editor and reloads the list.
            setShowEditor(showEditor, false); api.refresh()
            context.toastShort("$title 已保存")
        }
    }
}

// --------- 客户 / 供应商：基础字段列表 CRUD ---------

@Composable
fun CustomersScreen() {
    SimpleCrudScreen("customers", "客户", listOf(
        CrudField("code", "客户编号"),
        CrudField("name", "客户名称"),
        CrudField("contact", "联系人"),
        CrudField("phone", "联系电话"),
        CrudField("address", "地址", wide = true),
        CrudField("remark", "备注", wide = true),
    ), CustomerRowSummary)
}

@Composable
fun SuppliersScreen() {
    // Unlike customers, suppliers carry a status field, which defaults to "1" on new records.
    SimpleCrudScreen("suppliers", "供应商", listOf(
        CrudField("code", "供应商编号"),
        CrudField("name", "供应商名称"),
        CrudField("contact", "联系人"),
        CrudField("phone", "联系电话"),
        CrudField("address", "地址", wide = true),
        CrudField("remark", "备注", wide = true),
        CrudField("status", "状态", status = true),
    ), SupplierSearchText)
}

// --------- 热处理厂家 / 工序 ---------

@Composable
fun HeatSuppliersScreen() {
    SimpleCrudScreen("heat_suppliers", "热处理厂家", listOf(
        CrudField("code", "厂家编号"),
        CrudField("name", "厂家名称"),
        CrudField("contact", "联系人"),
        CrudField("phone", "联系电话"),
        CrudField("address", "地址", wide = true),
        CrudField("process_type", "热处理类型"),
        CrudField("remark", "备注", wide = true),
        CrudField("status", "状态", status = true),
    ), HeatSupplierRowSummary)
}

@Composable
fun ProcessesScreen() {
    SimpleCrudScreen("processes", "工序", listOf(
        CrudField("code", "工序编号"),
        CrudField("name", "工序名称"),
        CrudField("unit_price", "工序单价", numeric = true),
        CrudField("description", "工序说明", wide = true),
        CrudField("status", "状态", status = true),
    ), ProcessSummary())
}

@Composable
private fun EmptyText(title: String) {
    EmptyView("暂无$title")
}

// Room below the last row so the add button does not cover it.
@Composable
private fun Footer() {
    Spacer(Modifier.height(80.dp))
}

@Composable
private fun AddLabel() {
    Text("新增")
}

// ==================== BOM 管理 ====================

@Composable
fun BomsScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var keyword by remember { mutableStateOf("") }
    val showEditor = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<JSONObject?>(null) }
    val bomsProductId = remember { mutableStateOf("") }
    val bomName = remember { mutableStateOf("") }
    // The default "1" matches the 启用 entry in the status SelectField below.
    val bomStatus = remember { mutableStateOf("1") }
    val bomRemark = remember { mutableStateOf("") }
    // Each line is a read-only map, so edits swap in a new map at its index. The state list then
    // sees the change and recomposes the editor.
    val itemLines = remember { mutableStateListOf<Map<String, String>>() }
    val saving = remember { mutableStateOf(false) }
    val formError = remember { mutableStateOf<String?>(null) }
    val deleteTarget = remember { mutableStateOf<JSONObject?>(null) }

    val api = rememberApi("boms", mapOf("keyword" to keyword), keyword)
    val optionsApi = rememberApi("options")
    // Both lists are rebuilt on every recomposition. They stay empty until the options call
    // returns data, so the pickers offer nothing before then.
    val productOptions = getObjectList(optionsApi.state.data, "products").toPickerOptions("id", "name", "model")
    val materialOptions = getObjectList(optionsApi.state.data, "materials").toPickerOptions("id", "name", "spec")

    Box(modifier = Modifier.fillMaxSize().background(pageBg)) {
        Column(modifier = Modifier.fillMaxSize()) {
            Box(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                SearchField(keyword, { keyword = it }, "搜索 BOM / 产品")
            }
            when {
                api.state.loading -> LoadingView()
                // The ?: only satisfies the nullable type, since the property read is not
                // smart-cast after the null check.
                api.state.error != null -> ErrorView(api.state.error ?: "加载失败") { api.refresh() }
                else -> {
                    val rows = getObjectList(api.state.data, "items")
                    LazyColumn(
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The hint and the bottom spacer can both appear, so an empty list still
                        // keeps the room under the button.
                        if (rows.isEmpty()) {
                            item { emptyHint("暂无 BOM 数据", "点击右下角 + 新增 BOM") }
                        }
                        items(rows.size) {
                            BomsItemContent(
                                rows,
                                itemLines,
                                scope,
                                editing,
                                bomName,
                                bomsProductId,
                                bomStatus,
                                bomRemark,
                                formError,
                                showEditor,
                                deleteTarget
                            ).itemContent(this, it)
                        }
                        // 底部留白，避免被悬浮按钮遮挡
                        item { Spacer(Modifier.height(80.dp)) }
                    }
                }
            }
        }
        // Only managers get the add button. The list below still renders for everyone.
        if (Session.isManager()) {
            ExtendedFloatingActionButton(
                text = { Text("新增 BOM") },
                icon = { Icon(Icons.Filled.Add, contentDescription = null) },
                onClick = {
                    openBomEditor(itemLines, scope, editing, bomName, bomsProductId, bomStatus,
                        bomRemark, formError, showEditor, null)
                },
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
                containerColor = greenPrimary,
                contentColor = Color.White
            )
        }
    }

    // A null editing value means a new BOM. The title and the submit path both depend on it.
    if (showEditor.value) {
        FormDialog(
            true,
            if (editing.value == null) "新增 BOM" else "编辑 BOM",
            saving.value,
            { showEditor.value = false },
            { submitBom(itemLines, scope, bomsProductId, formError, bomName,
                editing, bomStatus, bomRemark, saving, api, context, showEditor) }
        ) {
            PickerField("产品", bomsProductId.value, productOptions, BomsProductSelected(bomsProductId))
            AppTextField("BOM 名称", bomName.value, BomsNameChanged(bomName))
            SelectField("状态", listOf("1" to "启用", "0" to "停用"), bomStatus.value, BomsStatusChanged(bomStatus))
            AppTextField("备注", bomRemark.value, BomsRemarkChanged(bomRemark), singleLine = false)
            Text("物料明细", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            itemLines.forEachIndexed { index, line ->
                Column(modifier = Modifier.fillMaxWidth().background(Color(0xFFF7F8F8), RoundedCornerShape(8.dp)).padding(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("第 ${index + 1} 行", modifier = Modifier.weight(1f), color = grayMuted, fontSize = 12.sp)
                        // The index comes from this composition pass. Removing a row shifts every
                        // later row up one number.
                        IconButton(onClick = BomsLineRemove(itemLines, index)) {
                            Icon(Icons.Filled.Delete, contentDescription = "删除行", tint = Color(0xFFD32F2F), modifier = Modifier.size(18.dp))
                        }
                    }
                    // Adding a pair with + copies the line and overrides only this key. The other
                    // fields of the row stay as they were.
                    PickerField("物料", line["material_id"] ?: "", materialOptions, BomsLineMaterialSelected(itemLines, index))
                    NumberField("单件用量", line["quantity"] ?: "", BomsLineQuantityChanged(itemLines, index))
                    AppTextField("备注", line["remark"] ?: "", BomsLineRemarkChanged(itemLines, index))
                }
            }
            OutlinedButton(onClick = BomsLineAdd(itemLines)) {
                Icon(Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(4.dp))
                Text("新增物料行")
            }
            ApiErrorText(formError.value)
        }
    }

    // The dialog is shown whenever a row has been placed in deleteTarget. Cancelling only clears
    // it.
    deleteTarget.value?.let { target ->
        ConfirmDialog(
            true,
            "删除确认",
            "确定删除 BOM「${getStringOrDefault(target, "name")}」吗？",
            "删除",
            {
                // Clearing the target first closes the dialog before the delete runs. The lambda
                // keeps its own reference to the row, so nothing is lost.
                deleteTarget.value = null
                scope.launch { deleteBom(target, context, api) }
            },
            { deleteTarget.value = null }
        )
    }
}

private fun readKeyword(keyword: MutableState<String>) = keyword.value

private fun writeKeyword(keyword: MutableState<String>, value: String) { keyword.value = value }

private fun readShowEditor(showEditor: MutableState<Boolean>) = showEditor.value

private fun writeShowEditor(showEditor: MutableState<Boolean>, value: Boolean) { showEditor.value = value }

private fun readEditing(editing: MutableState<JSONObject?>) = editing.value

private fun writeEditing(editing: MutableState<JSONObject?>, value: JSONObject?) { editing.value = value }

private fun readBomsProductId(bomsProductId: MutableState<String>) = bomsProductId.value

private fun writeBomsProductId(bomsProductId: MutableState<String>, value: String) { bomsProductId.value = value }

private fun readBomName(bomName: MutableState<String>) = bomName.value

private fun writeBomName(bomName: MutableState<String>, value: String) { bomName.value = value }

private fun readBomStatus(bomStatus: MutableState<String>) = bomStatus.value

private fun writeBomStatus(bomStatus: MutableState<String>, value: String) { bomStatus.value = value }

private fun readBomRemark(bomRemark: MutableState<String>) = bomRemark.value

private fun writeBomRemark(bomRemark: MutableState<String>, value: String) { bomRemark.value = value }

private fun readSaving(saving: MutableState<Boolean>) = saving.value

private fun writeSaving(saving: MutableState<Boolean>, value: Boolean) { saving.value = value }

private fun readFormError(formError: MutableState<String?>) = formError.value

private fun writeFormError(formError: MutableState<String?>, value: String?) { formError.value = value }

private fun readDeleteTarget(deleteTarget: MutableState<JSONObject?>) = deleteTarget.value

private fun writeDeleteTarget(deleteTarget: MutableState<JSONObject?>, value: JSONObject?) { deleteTarget.value = value }

private fun openEditorLoader(row: JSONObject) = Api.get("boms/${row.i("id")}")

private fun submitBomLoader(body: JSONObject) = Api.post("boms", body)

internal fun openBomEditor(
    itemLines: SnapshotStateList<Map<String, String>>,
    scope: CoroutineScope,
    editing: MutableState<JSONObject?>,
    bomName: MutableState<String>,
    bomsProductId: MutableState<String>,
    bomStatus: MutableState<String>,
    bomRemark: MutableState<String>,
    formError: MutableState<String?>,
    showEditor: MutableState<Boolean>,
    row: JSONObject?,
) {
    writeEditing(editing, row)
    writeBomName(bomName, row?.s("name") ?: "")
    writeBomsProductId(bomsProductId, row?.s("product_id") ?: "")
    // A new BOM starts with status "1". An existing one shows its stored status as text, e.g. 0
    // becomes "0".
    writeBomStatus(bomStatus, if (row == null) "1" else (row.i("status")).toString())
    writeBomRemark(bomRemark, row?.s("remark") ?: "")
    // Clear lines left from the previously opened BOM before the detail load below appends this
    // row's items.
    itemLines.clear()
    writeFormError(formError, null)
    writeShowEditor(showEditor, true)
    // A new BOM has no saved items, so no detail request is made.
    if (row == null) return
    // The editor is already visible while this loads. Items are appended when the response
    // arrives, and a failed load shows its message in the form.
    scope.launch {
        runCatching { onIo { openEditorLoader(row) } }
            .onSuccess { detail ->
                for (item in detail.a("items")) {
                    itemLines.add(
                        mapOf(
                            "material_id" to item.s("material_id"),
                            "quantity" to qty(item.d("quantity")),
                            "remark" to item.s("remark")
                        )
                    )
                }
            }
            .onFailure { writeFormError(formError, it.readable()) }
    }
}

private fun submitBom(
    itemLines: SnapshotStateList<Map<String, String>>,
    scope: CoroutineScope,
    bomsProductId: MutableState<String>,
    formError: MutableState<String?>,
    bomName: MutableState<String>,
    editing: MutableState<JSONObject?>,
    bomStatus: MutableState<String>,
    bomRemark: MutableState<String>,
    saving: MutableState<Boolean>,
    api: ApiController,
    context: Context,
    showEditor: MutableState<Boolean>,
) {
    // Checks run in order and stop at the first failure, so only one error shows at a time.
    if (readBomsProductId(bomsProductId).isBlank()) {
        writeFormError(formError, "请选择产品")
        return
    }
    if (readBomName(bomName).isBlank()) {
        writeFormError(formError, "BOM 名称不能为空")
        return
    }
    val items = JSONArray()
    itemLines.forEach { row ->
        val materialId = row["material_id"]?.toIntOrNull() ?: 0
        val quantity = row["quantity"]?.toDoubleOrNull() ?: 0.0
        // Lines with a missing, non-numeric, zero or negative material id or quantity are skipped
        // without notice. For example, quantity "abc" parses to 0.0 and the line is dropped.
        if (materialId > 0 && quantity > 0.0) {
            items.put(
                JSONObject().put("material_id", materialId).put("quantity", quantity)
                    .put("remark", row["remark"].orEmpty())
            )
        }
    }
    // Reached also when lines exist but every one was skipped above.
    if (items.length() == 0) {
        writeFormError(formError, "请至少填写一行物料明细")
        return
    }
    val body = JSONObject().apply {
        // "id" is sent only when editing an existing row. A new BOM posts without it.
        readEditing(editing)?.let { put("id", it.i("id")) }
        put("product_id", readBomsProductId(bomsProductId).toIntOrNull() ?: 0)
        put("name", readBomName(bomName))
        // Unparsable status text falls back to 1, the same default as a new BOM.
        put("status", readBomStatus(bomStatus).toIntOrNull() ?: 1)
        put("remark", readBomRemark(bomRemark))
        put("items", items)
    }
    writeSaving(saving, true)
    // Clear any earlier error before the request so a stale message doesn't stay beside a new
    // attempt.
    writeFormError(formError, null)
    scope.launch {
        val result = runCatching { onIo { submitBomLoader(body) } }
        // Reset before checking the outcome so both success and failure re-enable saving.
        writeSaving(saving, false)
        result.onFailure { writeFormError(formError, it.readable()) }
        // Only on success does the editor close and the list refresh. On failure the form stays
        // open with its inputs.
        if (result.isSuccess) {
            writeShowEditor(showEditor, false)
            api.refresh()
            toastShort(context, "BOM 已保存")
        }
    }
}

// 空列表提示：标题 + 灰色小字说明
@Composable
private fun emptyHint(title: String, hint: String) {
    Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, color = grayMuted, fontSize = 14.sp)
        Spacer(Modifier.height(4.dp))
        Text(hint, color = grayMuted, fontSize = 12.sp)
    }
}
