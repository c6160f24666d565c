/*
 * Implements the base-data maintenance screens of the app in Jetpack Compose. A field-driven CRUD
 * screen is reused for customers, suppliers, heat-treatment suppliers and processes, and dedicated
 * screens cover BOMs, routings, products with stock adjustment, materials, employee accounts and
 * process maintenance. Each screen remembers its form state as MutableState holders and hands them
 * to plain top-level functions, so opening an editor, validating and submitting all happen outside
 * the composable body. The usual order is an open*Editor function that fills the holders and sets
 * the show flag, then a submit function that reads the same holders, builds a JSONObject body,
 * raises the saving flag and launches the request through onIo. A failed request leaves its
 * message in the form error with the dialog still open; a successful one closes the dialog,
 * refreshes the list through ApiController.refresh and shows a toast.
 */
package com.elrirex.mes.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elrirex.mes.data.Api
import com.elrirex.mes.data.ApiClient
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
import com.elrirex.mes.ui.components.CardBox
import com.elrirex.mes.ui.components.CheckboxField
import com.elrirex.mes.ui.components.ConfirmDialog
import com.elrirex.mes.ui.components.EmptyView
import com.elrirex.mes.ui.components.ErrorView
import com.elrirex.mes.ui.components.FormDialog
import com.elrirex.mes.ui.components.KVRow
import com.elrirex.mes.ui.components.LoadingView
import com.elrirex.mes.ui.components.NumberField
import com.elrirex.mes.ui.components.SearchField
import com.elrirex.mes.ui.components.SectionTitle
import com.elrirex.mes.ui.components.SelectField
import com.elrirex.mes.ui.components.StatusBadge
import com.elrirex.mes.ui.components.onIo
import com.elrirex.mes.ui.components.readable
import com.elrirex.mes.ui.components.rememberApi
import com.elrirex.mes.ui.components.toastShort
import com.elrirex.mes.ui.theme.CardBg
import com.elrirex.mes.ui.theme.DangerRed
import com.elrirex.mes.ui.theme.Green
import com.elrirex.mes.ui.theme.GreenPrimary
import com.elrirex.mes.ui.theme.Ink
import com.elrirex.mes.ui.theme.Muted
import com.elrirex.mes.ui.theme.PageBg
import com.elrirex.mes.ui.theme.TextMainColor
import com.elrirex.mes.ui.theme.TextMineSub
import com.elrirex.mes.ui.theme.TextWarning
import com.elrirex.mes.ui.theme.grayMuted
import com.elrirex.mes.ui.theme.greenPrimary
import com.elrirex.mes.ui.theme.pageBg
import com.elrirex.mes.ui.theme.redAlert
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

/**
 * getValues and setValues are public, unlike most helpers here. submit, submitProduct and
 * submitMaterial read the form through getValues, and openEditor, openProductEditor and
 * openMaterialsEditor replace the whole map through setValues.
 */
fun getValues(values: MutableState<Map<String, String>>): Map<String, String> = values.value

fun setValues(values: MutableState<Map<String, String>>, value: Map<String, String>) { values.value = value }

private fun getSaving(saving: MutableState<Boolean>): Boolean = saving.value

private fun setSaving(saving: MutableState<Boolean>, value: Boolean) { saving.value = value }

private fun getFormError(formError: MutableState<String?>): String? = formError.value

private fun setFormError(formError: MutableState<String?>, value: String?) { formError.value = value }

private fun getDeleteTarget(deleteTarget: MutableState<JSONObject?>): JSONObject? = deleteTarget.value

fun setDeleteTarget(deleteTarget: MutableState<JSONObject?>, value: JSONObject?) { deleteTarget.value = value }

private fun getPartType(state: MutableState<String>): String = state.value

private fun setPartType(state: MutableState<String>, value: String) { state.value = value }

private fun getAdjustTarget(state: MutableState<JSONObject?>): JSONObject? = state.value

fun setAdjustTarget(state: MutableState<JSONObject?>, value: JSONObject?) { state.value = value }

fun getAdjustType(state: MutableState<String>): String = state.value

fun setAdjustType(state: MutableState<String>, value: String) { state.value = value }

private fun getAdjustQty(state: MutableState<String>): String = state.value

fun setAdjustQty(state: MutableState<String>, value: String) { state.value = value }

fun getAdjustRemark(state: MutableState<String>): String = state.value

fun setAdjustRemark(state: MutableState<String>, value: String) { state.value = value }

private fun getAdjusting(state: MutableState<Boolean>): Boolean = state.value

fun setAdjusting(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getAdjustError(state: MutableState<String?>): String? = state.value

fun setAdjustError(state: MutableState<String?>, value: String?) { state.value = value }

/**
 * Generic list-and-editor screen whose form is described entirely by fields. Each CrudField's key
 * names the JSON property and its label the input; its status, numeric and wide flags pick the
 * widget here and the conversions in valueOf and submit. resource is the API path used for listing
 * and saving, and title feeds the search hint, the empty text, the dialog titles and the save
 * toast. subtitle is handed on to each row's content.
 */
@Composable
private fun SimpleCrudScreen(
    resource: String,
    title: String,
    fields: List<CrudField>,
    subtitle: (JSONObject) -> String
) {
    // The context is captured here during composition because submit and the delete launch run
    // outside it and need it for their toasts.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // keyword needs no separate holder because only the search field in this body writes it.
    var keyword by remember { mutableStateOf("") }
    // Form state is kept twice. The remembered MutableState holder is passed into openEditor,
    // submit and CrudItemContent so they can write it from outside composition, and the delegated
    // local is what this body reads to recompose.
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
    // The search text is passed twice: once in the parameter map sent with the request, and once
    // as the third argument, a plain string that changes on every keystroke.
    val api = rememberApi(resource, mapOf("keyword" to keyword), keyword)

    // A null row opens an empty form for a new record.
    fun openEditor(row: JSONObject?) = openEditor(fields, editingState, valuesState, formErrorState, showEditorState, row)

    // The Box stacks the list column and the floating add button, which is aligned to the
    // bottom-end corner on top of the list.
    Box(modifier = Modifier.fillMaxSize().background(pageBg)) {
        Column(modifier = Modifier.fillMaxSize()) {
            Box(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                SearchField(keyword, { keyword = it }, "搜索$title")
            }
            when {
                // The branches are checked in order, so a load in progress hides an old error and
                // an error hides any stale data. ErrorView gets api.refresh as its retry action.
                api.state.loading -> LoadingView()
                api.state.error != null -> ErrorView(api.state.error ?: "加载失败", api.refresh)
                else -> {
                    val rows = api.state.data.a("items")
                    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // For an empty result only the empty text and the footer are emitted,
                        // since items(0) adds nothing. When there are rows the empty text is left
                        // out.
                        if (rows.isEmpty()) item { EmptyText(title) }
                        // CrudItemContent returns a function that is invoked at once with the lazy
                        // item scope and the row index. It gets rows, fields and subtitle, the
                        // same holders openEditor writes, and deleteTargetState, which drives the
                        // confirm dialog at the end of this screen.
                        items(rows.size) { CrudItemContent(rows, fields, subtitle, editingState, valuesState, formErrorState, showEditorState, deleteTargetState)(this, it) }
                        item { Footer() }
                    }
                }
            }
        }
        // Only managers get the add button (and, in each row, edit and delete).
        if (Session.isManager()) {
            // The button passes a null row, which openEditor treats as a new record: defaults are
            // filled in, and submit will send no id.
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
    // The dialog exists only while showEditor is true. submit sets it false only after a
    // successful save, so a failed save keeps the dialog open with the typed values and the error.
    // Dismissing only hides it, and values stay as they were until the next openEditor call.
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
            // Each field gets the input of its first matching flag, checked in the order status,
            // numeric, wide, so a field flagged both status and numeric is shown as the select.
            // Every change writes a new map built with values plus the changed pair instead of
            // altering the old one, and that new value is what the holder observes.
            fields.forEach { field ->
                when {
                    // A status field offers only "1" and "0". It shows "1" when the map has no
                    // entry for its key, which matches the default openEditor puts in for new
                    // records.
                    field.status -> SelectField(field.label, listOf("1" to "启用", "0" to "停用"), values[field.key] ?: "1", { values = values + (field.key to it) })
                    field.numeric -> NumberField(field.label, values[field.key] ?: "", { values = values + (field.key to it) })
                    // Wide fields are multi-line inputs; the stored value is plain text, as in the
                    // single-line branch.
                    field.wide -> AppTextField(field.label, values[field.key] ?: "", { values = values + (field.key to it) }, singleLine = false)
                    else -> AppTextField(field.label, values[field.key] ?: "", { values = values + (field.key to it) })
                }
            }
            // The error written by submit's failure branch appears under the last field.
            ApiErrorText(formError)
        }
    }
    // The confirm dialog is shown while deleteTarget holds a row. Confirming clears deleteTarget
    // before launching deleteSimpleCrudRow, so the dialog is gone before the request completes.
    // The message names the row by its name, or by its code when the name is blank.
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
 * Turns a stored row value into the text the form edits: status fields go through i and toString,
 * numeric fields through d and qty, and every other field through s. openEditor uses it to prefill
 * an existing record, and submit parses the text back into a JSON type on save.
 */
private fun valueOf(row: JSONObject, field: CrudField): String = when {
    field.status -> row.i(field.key).toString()
    field.numeric -> qty(row.d(field.key))
    else -> row.s(field.key)
}

/**
 * Prepares and opens the shared editor in a fixed order: it remembers the row, rebuilds values,
 * clears any previous error, and only then makes the dialog visible. A null row means a new
 * record, and submit adds an id only when this holder has a row. For a new record, status fields
 * start at "1" and every other field at its defaultValue; for an existing one valueOf supplies
 * each value. Fields code and status therefore give a map with exactly those two keys.
 */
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
    // The body is assembled synchronously from the values as they are at confirm time, before the
    // coroutine starts, so later edits in the still-open dialog do not reach this request.
    val body = JSONObject()
    // An id is put only when editing holds a row, so a new record and an edit of an existing one
    // differ in the body only by this key.
    getEditing(editing)?.let { body.put("id", it.i("id")) }
    for (field in fields) {
        // A key missing from the map is read as an empty string, which then falls through the
        // conversions below.
        val raw = getValues(values)[field.key].orEmpty()
        when {
            // Unparsable text falls back instead of failing. A status that is blank or not an
            // integer goes out as 1, and a numeric value that is blank or not a number goes out as
            // 0.0, so a blank unit_price is saved as 0.0. Text fields are sent exactly as typed,
            // without trimming.
            field.status -> body.put(field.key, raw.toIntOrNull() ?: 1)
            field.numeric -> body.put(field.key, raw.toDoubleOrNull() ?: 0.0)
            else -> body.put(field.key, raw)
        }
    }
    // Saving is raised and the old error cleared before launching, so the dialog can show its busy
    // state at once.
    setSaving(saving, true); setFormError(formError, null)
    scope.launch {
        // PostResourceCall(resource, body) is given to onIo, and runCatching turns any exception
        // from the request into a failed result instead of letting it escape the coroutine.
        val result = runCatching { onIo(PostResourceCall(resource, body)) }
        // Saving is lowered before the outcome is examined, so both success and failure leave the
        // dialog usable again.
        setSaving(saving, false)
        // On failure the readable text of the exception goes into formError and the dialog stays
        // open, so the user can correct the input and confirm again.
        result.exceptionOrNull()?.let { setFormError(formError, it.readable()) }
        if (result.isSuccess) {
            // On success the dialog closes first, then the list reloads through api.refresh, and
            // the toast names the screen's title.
            setShowEditor(showEditor, false); api.refresh()
            context.toastShort("$title 已保存")
        }
    }
}

// --------- 客户 / 供应商：基础字段列表 CRUD ---------

@Composable
fun CustomersScreen() {
    // Customers have no status field, so their form has no status select and submit sends no
    // status key. Address and remark are multi-line, and CustomerRowSummary is the subtitle
    // function handed to each row.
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
    // Suppliers add a status field. The editor shows it as a select, and submit sends it as an
    // integer, 1 when the text does not parse.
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
    // Heat-treatment suppliers keep process_type as a free text field, so it is sent as the typed
    // string, alongside the status select.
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
    // unit_price is numeric: it is prefilled through qty, edited in a NumberField and sent as a
    // double, 0.0 when left blank. ProcessSummary() is called here to produce the subtitle
    // function.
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
    // Empty-state text built from the screen title.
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
    // The context captured here is passed to submitBom and deleteBom for their toasts.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var keyword by remember { mutableStateOf("") }
    // BOM form state is split into one holder per header field plus itemLines, because a BOM
    // carries a variable list of material lines. None of these holders are delegated, so this body
    // reads and writes .value directly and passes the holders on.
    val showEditor = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<JSONObject?>(null) }
    val bomsProductId = remember { mutableStateOf("") }
    val bomName = remember { mutableStateOf("") }
    val bomStatus = remember { mutableStateOf("1") }
    val bomRemark = remember { mutableStateOf("") }
    // Each line is an immutable map of text values under material_id, quantity and remark. The
    // snapshot list recomposes the editor when a line is added, removed or replaced.
    val itemLines = remember { mutableStateListOf<Map<String, String>>() }
    val saving = remember { mutableStateOf(false) }
    val formError = remember { mutableStateOf<String?>(null) }
    val deleteTarget = remember { mutableStateOf<JSONObject?>(null) }

    // The list request carries the keyword, and the keyword is also the third argument, so editing
    // the search box changes what rememberApi is given.
    val api = rememberApi("boms", mapOf("keyword" to keyword), keyword)
    // The options response feeds both pickers. Products become options through the id, name and
    // model keys, and materials through id, name and spec. Both lists are recomputed on every
    // recomposition from the current options data.
    val optionsApi = rememberApi("options")
    val productOptions = getObjectList(optionsApi.state.data, "products").toPickerOptions("id", "name", "model")
    val materialOptions = getObjectList(optionsApi.state.data, "materials").toPickerOptions("id", "name", "spec")

    Box(modifier = Modifier.fillMaxSize().background(pageBg)) {
        Column(modifier = Modifier.fillMaxSize()) {
            Box(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                SearchField(keyword, { keyword = it }, "搜索 BOM / 产品")
            }
            when {
                api.state.loading -> LoadingView()
                // Retry here is a lambda around api.refresh rather than the function reference
                // passed elsewhere in this file.
                api.state.error != null -> ErrorView(api.state.error ?: "加载失败") { api.refresh() }
                else -> {
                    val rows = getObjectList(api.state.data, "items")
                    LazyColumn(
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The hint item is added only for an empty result; the rows and the bottom
                        // spacer are emitted either way.
                        if (rows.isEmpty()) {
                            item { emptyHint("暂无 BOM 数据", "点击右下角 + 新增 BOM") }
                        }
                        items(rows.size) {
                            // BomsItemContent receives the whole rows list and every holder that
                            // openBomEditor and the delete dialog use. Its itemContent is then
                            // called with the item scope and the index.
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
        // Only managers see the add button. Pressing it calls openBomEditor with a null row, which
        // resets the form and skips the detail fetch.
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

    // The editor dialog is composed only while showEditor is true. Confirming runs submitBom,
    // which validates before any request and closes the dialog only after a successful save.
    if (showEditor.value) {
        FormDialog(
            true,
            if (editing.value == null) "新增 BOM" else "编辑 BOM",
            saving.value,
            { showEditor.value = false },
            { submitBom(itemLines, scope, bomsProductId, formError, bomName,
                editing, bomStatus, bomRemark, saving, api, context, showEditor) }
        ) {
            // The picker shows bomsProductId as the selected id, and BomsProductSelected builds
            // the callback from that holder. The three inputs below follow the same pattern with
            // their own holders.
            PickerField("产品", bomsProductId.value, productOptions, BomsProductSelected(bomsProductId))
            AppTextField("BOM 名称", bomName.value, BomsNameChanged(bomName))
            SelectField("状态", listOf("1" to "启用", "0" to "停用"), bomStatus.value, BomsStatusChanged(bomStatus))
            AppTextField("备注", bomRemark.value, BomsRemarkChanged(bomRemark), singleLine = false)
            Text("物料明细", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // Lines are drawn by position, and every callback for a line is built with its index.
            // Removing a line therefore moves the following lines up one place and renumbers them.
            itemLines.forEachIndexed { index, line ->
                Column(modifier = Modifier.fillMaxWidth().background(Color(0xFFF7F8F8), RoundedCornerShape(8.dp)).padding(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("第 ${index + 1} 行", modifier = Modifier.weight(1f), color = grayMuted, fontSize = 12.sp)
                        IconButton(onClick = BomsLineRemove(itemLines, index)) {
                            Icon(Icons.Filled.Delete, contentDescription = "删除行", tint = Color(0xFFD32F2F), modifier = Modifier.size(18.dp))
                        }
                    }
                    // A line map that lacks a key shows an empty input. New lines and the lines
                    // loaded by openBomEditor both carry all three keys.
                    PickerField("物料", line["material_id"] ?: "", materialOptions, BomsLineMaterialSelected(itemLines, index))
                    NumberField("单件用量", line["quantity"] ?: "", BomsLineQuantityChanged(itemLines, index))
                    AppTextField("备注", line["remark"] ?: "", BomsLineRemarkChanged(itemLines, index))
                }
            }
            // BomsLineAdd builds the callback that appends a line to itemLines.
            OutlinedButton(onClick = BomsLineAdd(itemLines)) {
                Icon(Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(4.dp))
                Text("新增物料行")
            }
            // Shows the validation message from submitBom, or the failure text from either the
            // save or the detail fetch in openBomEditor.
            ApiErrorText(formError.value)
        }
    }

    // The target is cleared before deleteBom is launched, so the dialog closes right away and
    // deleteBom handles the outcome.
    deleteTarget.value?.let { target ->
        ConfirmDialog(
            true,
            "删除确认",
            "确定删除 BOM「${getStringOrDefault(target, "name")}」吗？",
            "删除",
            {
                deleteTarget.value = null
                scope.launch { deleteBom(target, context, api) }
            },
            { deleteTarget.value = null }
        )
    }
}

/**
 * These read and write helpers wrap .value on the BOM holders. openBomEditor and submitBom go
 * through them, while BomsScreen itself uses .value directly.
 */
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

/**
 * Blocking GET of the BOM with the row's id. openBomEditor calls it only inside onIo, to load the
 * material lines.
 */
private fun fetchBomDetail(row: JSONObject) = Api.get("boms/${row.i("id")}")

/**
 * New and existing BOMs both post to "boms"; what sets them apart is the id that submitBom puts
 * into the body when editing.
 */
private fun saveBom(body: JSONObject) = Api.post("boms", body)

/**
 * Resets every BOM form holder and opens the dialog, then loads the material lines of an existing
 * BOM in the background. The header fields come straight from the row, and status defaults to "1"
 * for a new BOM. itemLines is cleared before the dialog shows, so an edit starts with no lines
 * until the detail arrives. A failed fetch leaves the lines empty and puts the readable error into
 * formError.
 */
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
    // For an existing row the status number is turned into text so it matches the "1" and "0"
    // options of the status select.
    writeBomStatus(bomStatus, if (row == null) "1" else (row.i("status")).toString())
    writeBomRemark(bomRemark, row?.s("remark") ?: "")
    itemLines.clear()
    writeFormError(formError, null)
    writeShowEditor(showEditor, true)
    // A new BOM stops here: nothing is fetched, and the user adds lines with the add-line button.
    if (row == null) return
    // The fetch runs in the screen's scope through onIo. The lines are added one by one in the
    // loop that runs after the response arrives.
    scope.launch {
        runCatching { onIo { fetchBomDetail(row) } }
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

/**
 * Validates, builds the body and saves a BOM. Checks run in the order product, name, material
 * lines, and the first failure sets formError and returns before any state change or request. A
 * line is kept only when its material id parses to an integer above 0 and its quantity to a number
 * above 0. From lines (5, "2"), (blank, "3") and (7, "0") only the first is sent, and if no line
 * survives the save is refused even though lines were typed.
 */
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
        if (materialId > 0 && quantity > 0.0) {
            items.put(
                JSONObject().put("material_id", materialId).put("quantity", quantity)
                    .put("remark", row["remark"].orEmpty())
            )
        }
    }
    // Counting after the filter means half-filled lines do not satisfy the rule that at least one
    // line is required.
    if (items.length() == 0) {
        writeFormError(formError, "请至少填写一行物料明细")
        return
    }
    val body = JSONObject().apply {
        // The id is put only when editing an existing BOM; a new BOM is posted without it.
        readEditing(editing)?.let { put("id", it.i("id")) }
        // The product id was checked above for being non-blank but not for being numeric. Text
        // that does not parse goes out as 0.
        put("product_id", readBomsProductId(bomsProductId).toIntOrNull() ?: 0)
        put("name", readBomName(bomName))
        // A status that does not parse goes out as 1.
        put("status", readBomStatus(bomStatus).toIntOrNull() ?: 1)
        put("remark", readBomRemark(bomRemark))
        put("items", items)
    }
    // The busy flag and the cleared error are set before launching, so the dialog shows the busy
    // state immediately.
    writeSaving(saving, true)
    writeFormError(formError, null)
    scope.launch {
        // saveBom is given to onIo, and runCatching captures any exception from the request as a
        // failed result.
        val result = runCatching { onIo { saveBom(body) } }
        // The busy flag is lowered before either outcome is handled.
        writeSaving(saving, false)
        result.onFailure { writeFormError(formError, it.readable()) }
        // Only a successful save closes the dialog, reloads the list and shows the toast. A
        // failure keeps the dialog open with the message.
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

// --------- 工艺路线 ---------

@Composable
fun RoutingsScreen() {
    // This overload lists routings through rememberApi and edits them in a FormDialog. The context
    // captured here serves the toasts of its local submit and of the delete action.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var keyword by remember { mutableStateOf("") }
    val showEditorState = remember { mutableStateOf(false) }
    var showEditor by showEditorState
    val editingState = remember { mutableStateOf<JSONObject?>(null) }
    val editing by editingState
    val routingNameState = remember { mutableStateOf("") }
    var routingName by routingNameState
    val routingProductIdState = remember { mutableStateOf("") }
    var routingProductId by routingProductIdState
    val routingRemarkState = remember { mutableStateOf("") }
    var routingRemark by routingRemarkState
    // saving is a plain delegated state here because only the local submit and the dialog read or
    // write it.
    var saving by remember { mutableStateOf(false) }
    val formErrorState = remember { mutableStateOf<String?>(null) }
    var formError by formErrorState
    val deleteTargetState = remember { mutableStateOf<JSONObject?>(null) }
    var deleteTarget by deleteTargetState
    // Each step is keyed by process_id, std_hours, unit_price and require_inspect
    val steps = remember { mutableStateListOf<Map<String, String>>() }
    // With named arguments, the keyword is both the query parameter and the refresh key.
    val api = rememberApi("routings", params = mapOf("keyword" to keyword), refreshKey = keyword)

    val optionsApi = rememberApi("options")
    // The product and process pickers are built from the options response. id is the value, and
    // the label keys are name plus model for products and name plus code for processes.
    val productOptions = optionsApi.state.data.getObjectList("products").toPickerOptions(idKey = "id", labelKey = "name", "model")
    val processOptions = optionsApi.state.data.getObjectList("processes").toPickerOptions(idKey = "id", labelKey = "name", "code")

    // The local openEditor forwards the holders to openRoutingEditor, which fills the form and
    // shows the dialog.
    fun openEditor(row: JSONObject?) = openRoutingEditor(steps, scope, editingState, routingNameState, routingProductIdState, routingRemarkState, formErrorState, showEditorState, row)

    // Validates in this order and stops at the first failure: name, product, at least one step
    // with a process, no process used twice, then standard hours and unit price above 0 for every
    // step that has a process. A step with no process chosen is not rejected; it is skipped here
    // and left out of the body below.
    fun submit() {
        if (routingName.isBlank()) { formError = "请输入路线名称"; return }
        if (routingProductId.isBlank()) { formError = "请选择适用产品"; return }
        // Collects the ids of steps that have a chosen process. Steps "3", "5", "3" give a list of
        // size 3 but only 2 distinct ids, so the duplicate check fails.
        val usedIds = steps.map { it["process_id"].orEmpty() }.filter { it.isNotBlank() }
        if (usedIds.isEmpty()) { formError = "至少填写一道工序"; return }
        if (usedIds.size != usedIds.distinct().size) { formError = "同一路线内工序不可重复"; return }
        // Blank or non-numeric hours and prices count as 0.0 and fail. A step with process "5",
        // std_hours "1.5" and unit_price "" is refused.
        if (steps.any { it["process_id"].orEmpty().isNotBlank() && ((it["std_hours"]?.toDoubleOrNull() ?: 0.0) <= 0.0 || (it["unit_price"]?.toDoubleOrNull() ?: 0.0) <= 0.0) }) { formError = "请补齐每道工序的标准工时和单价"; return }
        // The busy flag and the cleared error are set before launching, so the dialog reacts at
        // once.
        saving = true; formError = null
        scope.launch {
            // The body is built inside the coroutine from the trimmed name and remark and from the
            // steps that have a process, in list order.
            val body = JSONObject().apply {
                put("name", routingName.trim()); put("remark", routingRemark.trim())
                put("steps", JSONArray().apply {
                    steps.filter { it["process_id"].orEmpty().isNotBlank() }.forEach { step ->
                        put(JSONObject().apply {
                            // process_id is sent as its text, hours and price as doubles, and
                            // require_inspect as true only when the select holds "1".
                            put("process_id", step["process_id"]); put("std_hours", step["std_hours"]?.toDoubleOrNull() ?: 0.0); put("unit_price", step["unit_price"]?.toDoubleOrNull() ?: 0.0); put("require_inspect", step["require_inspect"] == "1")
                        })
                    }
                })
            }
            // A new routing gets product_id added and is sent with POST to "routings". An edit is
            // sent with PUT to "routings/<id>" without product_id, so the product picker's value
            // is sent only on create.
            val response = if (editing == null) { body.put("product_id", routingProductId.toIntOrNull() ?: 0); ApiClient.api("routings", "POST", body = body) } else ApiClient.api("routings/${editing!!.optInt("id")}", "PUT", body = body)
            // The busy flag is lowered before the result is folded.
            saving = false
            // Success closes the dialog, shows a toast and refreshes the list. Failure puts the
            // exception message into formError and keeps the dialog open.
            response.fold({ showEditor = false; Toast.makeText(context, "已保存", Toast.LENGTH_SHORT).show(); api.refresh() }, { formError = it.message })
        }
    }

    Box(Modifier.fillMaxSize().background(pageBg)) {
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                SearchField(keyword, { keyword = it }, "搜索工艺路线 / 产品")
            }
            val state = api.state
            when {
                state.loading -> LoadingView()
                state.error != null -> ErrorView(state.error ?: "加载失败", api.refresh)
                else -> {
            val rows = state.data.getObjectList("items")
            LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // For an empty result EmptyView is given an empty text.
            if (rows.isEmpty()) item { EmptyView("") }
            // Items are keyed through RoutingsItemsKey with a lambda that reads each row's id, and
            // typed through RoutingsItemsContentType. Compose requires keys to be unique within a
            // lazy list, so rows must not share an id.
            items(rows.size, RoutingsItemsKey({ (it as JSONObject).optInt("id") }, rows), RoutingsItemsContentType(RoutingsItemsDefaultContentType, rows)) { index ->
            Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(10.dp)).padding(10.dp)) {
                // RoutingsScreenRowContent returns a function that is applied to this column's
                // scope. It is given the holders openRoutingEditor writes, plus deleteTargetState
                // for the confirm dialog.
                RoutingsScreenRowContent(rows[index], steps, scope, editingState, routingNameState, routingProductIdState, routingRemarkState, formErrorState, showEditorState, deleteTargetState)(this)
            }
            }
            item { Spacer(Modifier.height(72.dp)) }
            }
                }
            }
        }
        // Only managers see the add button, which opens an empty routing editor.
        if (Session.isManager()) {
            ExtendedFloatingActionButton(
                text = { Text("新增") }, icon = { Icon(Icons.Default.Add, null) },
                onClick = { openEditor(null) },
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp), containerColor = greenPrimary, contentColor = Color.White
            )
        }
    }

    if (showEditor) {
    // Confirm runs the local submit. Dismiss only hides the dialog and leaves the form state for
    // the next openEditor call to overwrite.
    FormDialog(visible = true, title = if (editing == null) "新增工艺路线" else "编辑工艺路线", saving = saving, onDismiss = { showEditor = false }, onConfirm = { submit() }) {
        AppTextField("路线名称", routingName, { routingName = it })
        // The picker callback receives the chosen option and stores only its id.
        PickerField("适用产品", routingProductId, productOptions, { routingProductId = it.id })
        AppTextField("备注", routingRemark, { routingRemark = it }, singleLine = false)
        Text("工序明细（按顺序）", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        // Steps are edited by index: each change replaces the map at that index with a copy
        // holding the new value, and the remove button shifts the later steps up.
        steps.forEachIndexed { index, step ->
            Column(Modifier.fillMaxWidth().background(Color(0xFFF7F8F8), RoundedCornerShape(8.dp)).padding(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) { Text("第 ${index + 1} 道", modifier = Modifier.weight(1f), color = grayMuted, fontSize = 12.sp); IconButton(onClick = { steps.removeAt(index) }) { Icon(Icons.Default.Delete, null) } }
            PickerField("工序", step["process_id"] ?: "", processOptions, { p -> steps[index] = steps[index] + ("process_id" to p.id) })
            NumberField("标准工时(h)", step["std_hours"] ?: "", { h -> steps[index] = steps[index] + ("std_hours" to h) })
            NumberField("工序单价", step["unit_price"] ?: "", { p -> steps[index] = steps[index] + ("unit_price" to p) })
            // require_inspect shows "0" when the step map lacks the key.
            SelectField("是否需质检", listOf("0" to "不需要", "1" to "需要"), step["require_inspect"] ?: "0", { n -> steps[index] = steps[index] + ("require_inspect" to n) })
            }
        }
        // A new step starts with empty process, hours and price and require_inspect "0". It fails
        // validation until all three are entered, unless no process is chosen, in which case it is
        // skipped.
        OutlinedButton(onClick = { steps.add(mapOf("process_id" to "", "std_hours" to "", "unit_price" to "", "require_inspect" to "0")) }) { Text("添加工序") }
        ApiErrorText(formError)
    }
    }
    // Delete clears the target first, so the confirm dialog closes immediately, then sends DELETE
    // to "routings/<id>". Success shows a toast and refreshes; failure shows the message in a
    // toast, or an empty text when there is none.
    deleteTarget?.let { target ->
        ConfirmDialog(visible = true, title = "删除确认", message = "确定删除工艺路线「${target.getStringOrDefault("name")}」吗？", confirmText = "删除", onDismiss = { deleteTarget = null }, onConfirm = {
            deleteTarget = null; scope.launch { ApiClient.api("routings/${target.optInt("id")}", "DELETE").fold({ Toast.makeText(context, "已删除", Toast.LENGTH_SHORT).show(); api.refresh() }, { Toast.makeText(context, it.message ?: "", Toast.LENGTH_SHORT).show() }) }
        })
    }
}

// Fills the routing editor from a row (or empties it for a new routing) and opens it.
fun openRoutingEditor(
    steps: SnapshotStateList<Map<String, String>>,
    scope: CoroutineScope,
    editing: MutableState<JSONObject?>,
    routingName: MutableState<String>,
    routingProductId: MutableState<String>,
    routingRemark: MutableState<String>,
    formError: MutableState<String?>,
    showEditor: MutableState<Boolean>,
    row: JSONObject?,
) {
    // The routing row is stored first; submit later chooses between create and update from it.
    setEditing(editing, row)
    routingName.value = row?.getStringOrDefault("name") ?: ""
    // The product id is kept as text so the picker can match it against the option ids.
    routingProductId.value = row?.getStringOrDefault("product_id") ?: ""
    routingRemark.value = row?.getStringOrDefault("remark") ?: ""
    // Steps come from the row's own steps array, not from a detail request. A null row leaves the
    // list empty through orEmpty, and an empty require_inspect becomes "0".
    steps.clear()
    row?.getObjectList("steps").orEmpty().forEach {
        steps.add(mapOf("process_id" to it.getStringOrDefault("process_id"), "std_hours" to it.getStringOrDefault("std_hours"), "unit_price" to it.getStringOrDefault("unit_price"), "require_inspect" to it.getStringOrDefault("require_inspect").ifEmpty { "0" }))
    }
    // The error is cleared before the dialog becomes visible, so a message from an earlier editor
    // session is not shown.
    setFormError(formError, null)
    setShowEditor(showEditor, true)
}

/**
 * Overload of the routings screen that takes a session and an ApiController and keeps its own
 * state. Routings are loaded into a local list by load, through loadList, with ResourceListScreen,
 * and the editor is an AlertDialog holding a lazily composed form. Text fields and flags use
 * rememberSaveable, while the JSON holders and lists use remember. Its submit requires only a
 * name, a product and one step whose process id is above 0.
 */
@Composable
fun RoutingsScreen(session: Session, api: ApiController) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val routings = remember { mutableStateListOf<JSONObject>() }
    val products = remember { mutableStateListOf<JSONObject>() }
    val processes = remember { mutableStateListOf<JSONObject>() }
    val steps = remember { mutableStateListOf<Map<String, String>>() }
    // Loading starts true, so the first frame shows the progress view until the first load
    // finishes.
    var loading by rememberSaveable { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var showEditor by rememberSaveable { mutableStateOf(false) }
    var editing by remember { mutableStateOf<JSONObject?>(null) }
    var name by rememberSaveable { mutableStateOf("") }
    var productId by rememberSaveable { mutableStateOf("") }
    var remark by rememberSaveable { mutableStateOf("") }
    var saving by rememberSaveable { mutableStateOf(false) }
    var formError by remember { mutableStateOf<String?>(null) }
    var deleteTarget by remember { mutableStateOf<JSONObject?>(null) }

    // load hands routings and loadRouting to loadList. Both the error and the refreshError
    // callbacks write the same error state.
    suspend fun load() {
        loadList(api, loading = {loading = it}, error = {error = it}, refreshError = {error = it}, items = routings) { loadRouting() }
    }

    // Resets the form; for an existing routing its steps are fetched in the background.
    fun openEditor(row: JSONObject?) {
        editing = row; name = row?.s("name") ?: ""; productId = row?.s("product_id") ?: ""; remark = row?.s("remark") ?: ""
        steps.clear(); formError = null; showEditor = true
        // For an existing routing the detail is fetched through onIo and its steps are appended,
        // with hours and price formatted by qty. A failed fetch puts the readable error into
        // formError, which is shown inside the editor.
        if (row != null) scope.launch { runCatching { onIo { fetchRoutingDetail(row) } }.onSuccess { it.a("steps").forEach { s -> steps += mapOf("process_id" to s.s("process_id"), "std_hours" to qty(s.d("std_hours")), "unit_price" to qty(s.d("unit_price")), "require_inspect" to s.i("require_inspect").toString()) } }.onFailure { formError = it.readable() } }
    }

    // Checks name and product, then builds the steps from entries whose process id parses to an
    // integer above 0. Unlike the first routings screen, there is no duplicate check or hours
    // check here.
    fun submit() {
        if (name.isBlank()) { formError = "工艺路线名称不能为空"; return }
        if (productId.isBlank()) { formError = "请选择适用产品"; return }
        val seq = JSONArray()
        steps.forEach { step ->
            val pid = step["process_id"]?.toIntOrNull() ?: 0
            // A step with process "" is skipped, and one with process "4" and std_hours "abc" is
            // sent with std_hours 0.0. require_inspect goes out as an integer, 0 when it does not
            // parse.
            if (pid > 0) seq.put(JSONObject().put("process_id", pid).put("std_hours", step["std_hours"]?.toDoubleOrNull() ?: 0.0).put("unit_price", step["unit_price"]?.toDoubleOrNull() ?: 0.0).put("require_inspect", step["require_inspect"]?.toIntOrNull() ?: 0))
        }
        if (seq.length() == 0) { formError = "请至少添加一道工序"; return }
        val body = JSONObject()
        // The id is added only for an existing routing. The product id text goes out as an
        // integer, 0 when it does not parse.
        editing?.let { body.put("id", it.i("id")) }; body.put("name", name).put("product_id", productId.toIntOrNull() ?: 0).put("remark", remark).put("steps", seq)
        saving = true; formError = null
        // The busy flag drops before either outcome. Success closes the editor, refreshes api and
        // shows a toast; failure keeps the editor open with the message.
        scope.launch { val result = runCatching { onIo { saveRouting(body) } }; saving = false; result.onFailure { formError = it.readable() }.onSuccess { showEditor = false; api.refresh(); toastShort(context, "工艺路线已保存") } }
    }

    // ResourceListScreen calls load on entry and on retry, and keys the rows by their "id" value.
    // Each card's edit action opens the editor, and its delete action sets deleteTarget.
    ResourceListScreen("工艺路线", routings, "id", loading, error, ::load, onAdd = { openEditor(null) }) { row ->
        val active = row.s("active", "1") == "1"
        ResourceCard(row.s("name") ?: "未命名路线", "适用产品：${row.productLabel()}", listOf(row.s("remark") ?: "无备注", if (active) "启用" else "停用"), active, onEdit = { openEditor(row) }, onDelete = { deleteTarget = row })
    }

    // Here the request runs before deleteTarget is cleared, and deleteTarget is cleared on both
    // outcomes. A failure message goes to formError, which is rendered only inside the editor
    // dialog.
    if (deleteTarget != null) ConfirmDeleteDialog(deleteTarget?.s("name") ?: "工艺路线", onDismiss = { deleteTarget = null }) { scope.launch { runCatching{ onIo{deleteRouting(deleteTarget!!)} }.onSuccess{ deleteTarget=null; api.refresh(); toastShort(context,"已删除") }.onFailure{ formError=it.readable(); deleteTarget=null } } }

    if (showEditor) AlertDialog(
        onDismissRequest = { showEditor = false },
        title = { Text(if (editing == null) "新增工艺路线" else "编辑工艺路线") },
        text = { LazyColumn(modifier = Modifier.heightIn(max = 620.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { FormField("路线名称 *", name, { name = it }, Modifier.fillMaxWidth()) }
            // Product options pair each product's id with its name, and a selection writes
            // productId.
            item { Dropdown("适用产品 *", productId, products.optionList { it.s("name") }, { id -> products.optionList { it.s("name") }.firstOrNull { it.first == id }?.second }, { productId = it }, allowBlank = false, modifier = Modifier.fillMaxWidth()) }
            item { FormField("备注", remark, { remark = it }, Modifier.fillMaxWidth()) }
            item { Text("工艺步骤 *", style = MaterialTheme.typography.labelLarge) }
            // Steps are keyed by their index. Each shows a process dropdown, read-only hours and
            // price, and a remove button. Choosing a process replaces the step with a copy that
            // holds the new process_id.
            items(steps.size, key = { it }) { i -> val s=steps[i]; Column(Modifier.padding(4.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { Dropdown("工序", s["process_id"].orEmpty(), processes.optionList { it.s("code")+" "+it.s("process_name","") }, { id -> processes.optionList { it.s("code")+" "+it.s("process_name","") }.firstOrNull { it.first == id }?.second }, { steps[i] = (s + mapOf("process_id" to it)) }, allowBlank = false, modifier = Modifier.fillMaxWidth()); Row(horizontalArrangement=Arrangement.spacedBy(8.dp)) { Text("标准工时：${s["std_hours"]}"); Text("计件单价：${s["unit_price"]}") }; IconButton(onClick = { steps.removeAt(i) }) { Icon(Icons.Default.Delete, contentDescription = "移除", tint = MaterialTheme.colorScheme.error) } } }
            // An added step defaults to std_hours "1" and unit_price "0", so only the process has
            // to be chosen before the step counts in submit.
            item { Button(onClick = { steps += mapOf("process_id" to "", "std_hours" to "1", "unit_price" to "0", "require_inspect" to "0") }, modifier = Modifier.fillMaxWidth()) { Icon(Icons.Default.Add, null); Spacer(Modifier.width(6.dp)); Text("添加工序") } }
            // The error line is the last item of the form.
            if (formError != null) item { Text(formError!!, color = MaterialTheme.colorScheme.error) }
        } },
        confirmButton = { Button(onClick = ::submit, enabled = !saving) { if(saving) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth=2.dp) else Text("保存") } },
        dismissButton = { OutlinedButton(onClick = { showEditor = false }) { Text("取消") } }
    )
}

// RoutingsScreen(session, api) 用到的取数、保存、删除
private suspend fun loadList(api: ApiController, loading: (Boolean) -> Unit, error: (String?) -> Unit, refreshError: (String?) -> Unit, items: SnapshotStateList<JSONObject>, fetch: () -> List<JSONObject>) {
    // Loading is raised and the old error cleared before fetching.
    loading(true); error(null)
    // fetch runs through onIo. On success the list is replaced wholesale by clearing and then
    // adding; on failure the previous items stay and only the error is reported.
    runCatching { onIo(fetch) }.onSuccess { items.clear(); items.addAll(it) }.onFailure { refreshError(it.readable()) }
    // Loading drops after both outcomes.
    loading(false)
}

/**
 * Blocking fetch of the routings list, returned as a("items") yields it.
 */
private fun loadRouting(): List<JSONObject> = Api.get("routings").a("items")

private fun fetchRoutingDetail(row: JSONObject): JSONObject = Api.get("routings/${row.i("id")}")

/**
 * PostResourceCall is built for "routings" and then invoked, so a routing save runs the same call
 * as the generic CRUD screen's submit.
 */
private fun saveRouting(body: JSONObject): JSONObject = PostResourceCall("routings", body)()

/**
 * Deletion is a POST to "routings/<id>/delete" with no body.
 */
private fun deleteRouting(row: JSONObject): JSONObject = Api.post("routings/${row.i("id")}/delete")

/**
 * Joins the non-blank product name and model with " / ". A name "M8 bolt" with an empty model
 * gives "M8 bolt", and two blanks give an empty text.
 */
private fun JSONObject.productLabel(): String = listOf(s("product_name"), s("product_model")).filter { it.isNotBlank() }.joinToString(" / ")

/**
 * Each object becomes a pair of its id text and the label computed from it, the shape the dropdown
 * options take.
 */
private fun List<JSONObject>.optionList(label: (JSONObject) -> String): List<Pair<String, String>> = map { it.s("id") to label(it) }

// 通用列表页：进入时加载；加载中、出错、无数据各有提示；右下角新增
@Composable
private fun ResourceListScreen(title: String, items: List<JSONObject>, keyField: String, loading: Boolean, error: String?, onRefresh: suspend () -> Unit, onAdd: () -> Unit, itemContent: @Composable (JSONObject) -> Unit) {
    val scope = rememberCoroutineScope()
    // LaunchedEffect(Unit) runs onRefresh once when the screen enters composition, not again on
    // recomposition. Later loads come from the error view's retry.
    LaunchedEffect(Unit) { onRefresh() }
    Box(Modifier.fillMaxSize().background(pageBg)) {
        when {
            loading -> LoadingView()
            // The retry launches onRefresh in this composable's own scope.
            error != null -> ErrorView(error) { scope.launch { onRefresh() } }
            // The empty view is checked after loading and error, so it appears only when not
            // loading and without an error.
            items.isEmpty() -> EmptyView("暂无$title")
            else -> LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { items(items, key = { it.s(keyField) }) { itemContent(it) } }
        }
        // The add button is drawn without any role check.
        ExtendedFloatingActionButton(text = { Text("新增") }, icon = { Icon(Icons.Default.Add, null) }, onClick = onAdd, modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp), containerColor = greenPrimary, contentColor = Color.White)
    }
}

// 通用卡片：标题、副标题、标签（停用的卡片底色变灰），编辑、删除
@Composable
private fun ResourceCard(title: String, subtitle: String, tags: List<String>, active: Boolean, onEdit: () -> Unit, onDelete: () -> Unit) {
    // Inactive cards use the page background instead of white.
    CardBox(if (active) Color.White else pageBg) {
        Text(title, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
        Text(subtitle, color = grayMuted, fontSize = 12.sp)
        Text(tags.joinToString(" · "), color = grayMuted, fontSize = 12.sp)
        // The delete chip is drawn in the alert colour.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { ActionChip("编辑", onClick = onEdit); ActionChip("删除", redAlert, onClick = onDelete) }
    }
}

/**
 * ConfirmDialog takes the confirm action before the dismiss action, the same positional order used
 * elsewhere in this file.
 */
@Composable
private fun ConfirmDeleteDialog(name: String, onDismiss: () -> Unit, onConfirm: () -> Unit) = ConfirmDialog(true, "删除确认", "确定删除「$name」吗？", "删除", onConfirm, onDismiss)

/**
 * Wraps AppTextField in a Box so that the caller's modifier can size it.
 */
@Composable
private fun FormField(label: String, value: String, onValueChange: (String) -> Unit, modifier: Modifier) = Box(modifier) { AppTextField(label, value, onValueChange) }

/**
 * Renders a SelectField with the given options, value and callback, inside a Box that carries the
 * modifier.
 */
@Composable
private fun Dropdown(label: String, value: String, options: List<Pair<String, String>>, labelOf: (String) -> String?, onSelect: (String) -> Unit, allowBlank: Boolean, modifier: Modifier) = Box(modifier) { SelectField(label, options, value, onSelect) }

// --------- 产品 ---------

/** 打开产品编辑器：新建时使用默认值，编辑时从行数据回填表单。 */
fun openProductEditor(
    editing: MutableState<JSONObject?>,
    values: MutableState<Map<String, String>>,
    formError: MutableState<String?>,
    showEditor: MutableState<Boolean>,
    row: JSONObject?
) {
    // editing is set first so that submitProduct can later decide whether to send an id.
    setEditing(editing, row)
    setValues(values, if (row == null) {
        // A new product starts as a custom part with unit 件, status "1", and blank and alias ids
        // "0", which is the value of the first option in the share pickers.
        mapOf("code" to "", "name" to "", "family" to "", "model" to "", "part_type" to "custom", "material" to "", "unit" to "件", "weight" to "", "stock" to "", "min_stock" to "", "remark" to "", "status" to "1", "blank_product_id" to "0", "alias_product_id" to "0")
    } else {
        // An edit prefills from the row. A blank part type becomes custom and a blank unit becomes
        // 件; numbers are formatted by qty, and the ids and status are turned into text.
        mapOf("code" to row.s("code"), "name" to row.s("name"), "family" to row.s("family"), "model" to row.s("model"), "part_type" to row.s("part_type").ifBlank { "custom" }, "material" to row.s("material"), "unit" to row.s("unit").ifBlank { "件" }, "weight" to qty(row.d("weight")), "stock" to qty(row.d("stock")), "min_stock" to qty(row.d("min_stock")), "remark" to row.s("remark"), "status" to row.i("status").toString(), "blank_product_id" to row.i("blank_product_id").toString(), "alias_product_id" to row.i("alias_product_id").toString())
    })
    setFormError(formError, null); setShowEditor(showEditor, true)
}

/** 组装产品表单并在后台保存，成功后关闭编辑器并刷新列表。 */
private fun submitProduct(
    scope: CoroutineScope,
    editing: MutableState<JSONObject?>,
    values: MutableState<Map<String, String>>,
    saving: MutableState<Boolean>,
    formError: MutableState<String?>,
    api: ApiController,
    context: Context,
    showEditor: MutableState<Boolean>
) {
    // The id is sent only for an existing product.
    val body = JSONObject(); getEditing(editing)?.let { body.put("id", it.i("id")) }
    body.put("code", getValues(values)["code"].orEmpty()); body.put("name", getValues(values)["name"].orEmpty())
    body.put("family", getValues(values)["family"].orEmpty()); body.put("model", getValues(values)["model"].orEmpty())
    // The custom fallback applies only when the key is missing; a value that is present but blank
    // is sent as blank.
    body.put("part_type", getValues(values)["part_type"] ?: "custom")
    body.put("material", getValues(values)["material"].orEmpty()); body.put("unit", getValues(values)["unit"] ?: "件")
    // Numbers that do not parse go out as 0.0. stock is sent on edits too, from the text
    // openProductEditor prefilled, because the opening-stock field is hidden when editing.
    body.put("weight", getValues(values)["weight"].orEmpty().toDoubleOrNull() ?: 0.0)
    body.put("stock", getValues(values)["stock"].orEmpty().toDoubleOrNull() ?: 0.0)
    body.put("min_stock", getValues(values)["min_stock"].orEmpty().toDoubleOrNull() ?: 0.0)
    // A status that does not parse goes out as 1.
    body.put("remark", getValues(values)["remark"].orEmpty()); body.put("status", getValues(values)["status"].orEmpty().toIntOrNull() ?: 1)
    // Blank and alias ids fall back to 0, the value the share pickers use for no link.
    body.put("blank_product_id", getValues(values)["blank_product_id"].orEmpty().toIntOrNull() ?: 0)
    body.put("alias_product_id", getValues(values)["alias_product_id"].orEmpty().toIntOrNull() ?: 0)
    // The busy flag goes up and the old error is cleared before launching.
    setSaving(saving, true); setFormError(formError, null)
    // ProductsSubmitRequest(body) runs through onIo, and saving drops before the outcome is
    // handled. A failure leaves the readable message in the dialog; a success closes it, refreshes
    // the list and shows a toast.
    scope.launch { val result = runCatching { onIo(ProductsSubmitRequest(body)) }; setSaving(saving, false); result.exceptionOrNull()?.let { setFormError(formError, it.readable()) }
        if (result.isSuccess) { setShowEditor(showEditor, false); api.refresh(); context.toastShort("产品已保存") } }
}

@Composable
fun ProductsScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // All product screen state is kept in plain holders read through .value. The same holders are
    // passed to openProductEditor, productRow, submitProduct and productAdjustDialog.
    val keyword = remember { mutableStateOf("") }
    val partType = remember { mutableStateOf("") }
    val showEditor = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<JSONObject?>(null) }
    val values = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val saving = remember { mutableStateOf(false) }
    val formError = remember { mutableStateOf<String?>(null) }
    val deleteTarget = remember { mutableStateOf<JSONObject?>(null) }
    // These holders belong to productAdjustDialog: a non-null adjustTarget makes it show.
    // productRow resets the type to "in" and clears the quantity, remark and error when it opens
    // the dialog.
    val adjustTarget = remember { mutableStateOf<JSONObject?>(null) }
    val adjustType = remember { mutableStateOf("in") }
    val adjustQty = remember { mutableStateOf("") }
    val adjustRemark = remember { mutableStateOf("") }
    val adjusting = remember { mutableStateOf(false) }
    val adjustError = remember { mutableStateOf<String?>(null) }

    // Both filters are sent, and the third argument joins them with "|". Keyword "M8" on the
    // standard tab gives "M8|standard", so a change to either filter changes it.
    val api = rememberApi(
        "products",
        mapOf("keyword" to keyword.value, "part_type" to partType.value),
        keyword.value + "|" + partType.value
    )
    val optionsApi = rememberApi("options")
    // All products from the options response; they are filtered below into the share pickers.
    val productOptions = optionsApi.state.data.a("products").toPickerOptions("id", "name", "model")
    // Products that can be linked as shared blank or alias: everything except the one being edited
    val shareOptions = remember(productOptions, editing.value) {
        // For a new product selfId is empty, so no option is removed. Editing product 12 removes
        // option "12", so a product cannot be linked to itself.
        val selfId = editing.value?.i("id")?.toString() ?: ""
        listOf(PickerOption("0", "\uff08\u4e0d\u8bbe\u7f6e\uff09")) + productOptions.filter { it.id != selfId }
    }

    Box(modifier = Modifier.fillMaxSize().background(pageBg)) {
        Column(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                // The first tab's key is empty, which sends an empty part_type. Selecting a tab
                // writes partType, which enters both the parameters and the third rememberApi
                // argument.
                ScrollTabs(
                    listOf(
                        "" to "\u5168\u90e8",
                        "standard" to "\u6807\u51c6\u4ef6",
                        "custom" to "\u975e\u6807\u4ef6"
                    ),
                    partType.value,
                    { partType.value = it }
                )
                Spacer(Modifier.height(6.dp))
                SearchField(
                    keyword.value,
                    { keyword.value = it },
                    "\u641c\u7d22\u7f16\u53f7 / \u540d\u79f0 / \u578b\u53f7 / \u6750\u8d28"
                )
            }
            val state = api.state
            when {
                state.loading -> LoadingView()
                state.error != null -> ErrorView(state.error ?: "\u52a0\u8f7d\u5931\u8d25", api.refresh)
                else -> {
                    val rows = state.data.a("items")
                    LazyColumn(
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        if (rows.isEmpty()) {
                            item { productsEmptyHint() }
                        }
                        // One card per row. productRow gets all the holders so its buttons can
                        // open the editor, the adjust dialog or the delete confirmation.
                        items(rows) { row ->
                            productRow(
                                row, editing, values, formError, showEditor, adjustTarget,
                                adjustType, adjustQty, adjustRemark, adjustError, deleteTarget
                            )
                        }
                        item { productsFooter() }
                    }
                }
            }
        }
        // Only managers see the add button, which opens an empty product form.
        if (Session.isManager()) {
            ExtendedFloatingActionButton(
                text = { Text("\u65b0\u589e\u4ea7\u54c1") },
                icon = { Icon(Icons.Default.Add, contentDescription = null) },
                onClick = { openProductEditor(editing, values, formError, showEditor, null) },
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
                containerColor = greenPrimary,
                contentColor = Color.White
            )
        }
    }

    if (showEditor.value) {
        // Confirm runs submitProduct; dismiss only hides the dialog.
        FormDialog(
            true,
            if (editing.value == null) "\u65b0\u589e\u4ea7\u54c1" else "\u7f16\u8f91\u4ea7\u54c1",
            saving.value,
            { showEditor.value = false },
            { submitProduct(scope, editing, values, saving, formError, api, context, showEditor) }
        ) {
            // Every input below writes a new map built from values plus the changed pair, so the
            // holder sees a new value on each keystroke.
            AppTextField(
                "\u4ea7\u54c1\u7f16\u53f7",
                values.value["code"] ?: "",
                { values.value = values.value + ("code" to it) }
            )
            AppTextField(
                "\u4ea7\u54c1\u540d\u79f0",
                values.value["name"] ?: "",
                { values.value = values.value + ("name" to it) }
            )
            AppTextField(
                "\u5546\u54c1\u5168\u540d",
                values.value["family"] ?: "",
                { values.value = values.value + ("family" to it) }
            )
            AppTextField(
                "\u578b\u53f7",
                values.value["model"] ?: "",
                { values.value = values.value + ("model" to it) }
            )
            SelectField(
                "\u7c7b\u578b",
                listOf("standard" to "\u6807\u51c6\u4ef6", "custom" to "\u975e\u6807\u4ef6"),
                values.value["part_type"] ?: "custom",
                { values.value = values.value + ("part_type" to it) }
            )
            AppTextField(
                "\u6750\u8d28",
                values.value["material"] ?: "",
                { values.value = values.value + ("material" to it) }
            )
            AppTextField(
                "\u5355\u4f4d",
                values.value["unit"] ?: "",
                { values.value = values.value + ("unit" to it) }
            )
            NumberField(
                "\u5355\u4ef6\u91cd\u91cf(kg)",
                values.value["weight"] ?: "",
                { values.value = values.value + ("weight" to it) }
            )
            NumberField(
                "\u5b89\u5168\u5e93\u5b58",
                values.value["min_stock"] ?: "",
                { values.value = values.value + ("min_stock" to it) }
            )
            // Opening stock can only be entered when creating a product
            if (editing.value == null) {
                NumberField(
                    "\u671f\u521d\u6210\u54c1\u5e93\u5b58",
                    values.value["stock"] ?: "",
                    { values.value = values.value + ("stock" to it) }
                )
            }
            AppTextField(
                "\u5907\u6ce8",
                values.value["remark"] ?: "",
                { values.value = values.value + ("remark" to it) },
                singleLine = false
            )
            // The two share pickers store the chosen option's id. "0" is the first option, and it
            // is shown when the key is missing.
            PickerField(
                "\u5171\u7528\u6bdb\u576f\u578b\u53f7",
                values.value["blank_product_id"] ?: "0",
                shareOptions,
                { values.value = values.value + ("blank_product_id" to it.id) }
            )
            PickerField(
                "\u7b49\u540c\u6210\u54c1\u578b\u53f7",
                values.value["alias_product_id"] ?: "0",
                shareOptions,
                { values.value = values.value + ("alias_product_id" to it.id) }
            )
            SelectField(
                "\u72b6\u6001",
                listOf("1" to "\u542f\u7528", "0" to "\u505c\u7528"),
                values.value["status"] ?: "1",
                { values.value = values.value + ("status" to it) }
            )
            ApiErrorText(formError.value)
        }
    }

    // This call is always composed; productAdjustDialog itself shows nothing unless adjustTarget
    // holds a row.
    productAdjustDialog(scope, adjustTarget, adjustType, adjustQty, adjustRemark, adjusting, adjustError, api, context)

    // The row is captured in a local so that the confirm lambda keeps a non-null target after
    // deleteTarget is cleared.
    val removeTarget = deleteTarget.value
    if (removeTarget != null) {
        ConfirmDialog(
            true,
            "\u5220\u9664\u786e\u8ba4",
            "\u786e\u5b9a\u5220\u9664\u300c" + removeTarget.s("name") + " / " +
                removeTarget.s("model") + "\u300d\u5417\uff1f",
            "\u5220\u9664",
            {
                // The target is cleared before the delete is launched, so the dialog closes at
                // once and productsDeleteAction handles the result.
                deleteTarget.value = null
                scope.launch { productsDeleteAction(removeTarget, context, api) }
            },
            { deleteTarget.value = null }
        )
    }
}

/** The stock adjust dialog of a product row (in / out / stock-take); the products and stock screens share it. */
@Composable
internal fun productAdjustDialog(
    scope: CoroutineScope,
    adjustTarget: MutableState<JSONObject?>,
    adjustType: MutableState<String>,
    adjustQty: MutableState<String>,
    adjustRemark: MutableState<String>,
    adjusting: MutableState<Boolean>,
    adjustError: MutableState<String?>,
    api: ApiController,
    context: Context
) {
    // Reading the target once keeps the title, the stock lines and the submitted row consistent
    // within one composition.
    val target = adjustTarget.value
    if (target != null) {
        FormDialog(
            true,
            "\u5e93\u5b58\u8c03\u6574 \u00b7 " + target.s("model"),
            adjusting.value,
            { adjustTarget.value = null },
            {
                // A blank or non-numeric quantity becomes -1.0 and is refused. "in" with "0" is
                // refused, "adjust" with "0" is accepted and asks for a count of zero, and "-3" is
                // refused for every type.
                val change = adjustQty.value.toDoubleOrNull() ?: -1.0
                // Zero is only allowed when setting the counted stock directly
                if (change < 0.0 || (change == 0.0 && adjustType.value != "adjust")) {
                    adjustError.value = "\u8bf7\u8f93\u5165\u6709\u6548\u6570\u91cf"
                } else {
                    // Set before launching so the dialog shows its busy state. productsScreenAdjust
                    // clears it whether the request succeeds or fails.
                    adjusting.value = true
                    adjustError.value = null
                    scope.launch {
                        // productsScreenAdjust receives the parsed change plus the holders it
                        // needs to report back and to close the dialog.
                        productsScreenAdjust(target, change, adjustType, adjustRemark, adjusting, adjustError, api, context, adjustTarget)
                    }
                }
            }
        ) {
            // The stocks shown are those of the row captured when the dialog was opened; they are
            // not refreshed while it stays open.
            KVRow("\u5f53\u524d\u6210\u54c1\u5e93\u5b58", qty(target.d("stock")))
            KVRow("\u5f53\u524d\u6bdb\u576f\u5e93\u5b58", qty(target.d("blank_stock")))
            SelectField(
                "\u7c7b\u578b",
                listOf(
                    "in" to "\u5165\u5e93",
                    "out" to "\u51fa\u5e93",
                    "adjust" to "\u76d8\u70b9\u8c03\u6574"
                ),
                adjustType.value,
                { adjustType.value = it }
            )
            // For "adjust" the number is labelled as the stock after the count; for in and out it
            // is a quantity.
            NumberField(
                if (adjustType.value == "adjust") "\u8c03\u6574\u540e\u5e93\u5b58" else "\u6570\u91cf",
                adjustQty.value,
                { adjustQty.value = it }
            )
            AppTextField("\u5907\u6ce8", adjustRemark.value, { adjustRemark.value = it })
            ApiErrorText(adjustError.value)
        }
    }
}

@Composable
private fun productsEmptyHint() {
    Text(
        text = "\u6682\u65e0\u6570\u636e",
        color = Color.Gray,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(32.dp)
    )
}

/**
 * One product card. The whole card is clickable only for managers and opens the editor, and
 * managers also get a button row for stock adjustment, edit and delete. Opening the adjustment
 * resets its type to "in" and clears the quantity, remark and error, so each product starts a
 * fresh adjustment.
 */
@Composable
private fun productRow(
    row: JSONObject,
    editing: MutableState<JSONObject?>,
    values: MutableState<Map<String, String>>,
    formError: MutableState<String?>,
    showEditor: MutableState<Boolean>,
    adjustTarget: MutableState<JSONObject?>,
    adjustType: MutableState<String>,
    adjustQty: MutableState<String>,
    adjustRemark: MutableState<String>,
    adjustError: MutableState<String?>,
    deleteTarget: MutableState<JSONObject?>
) {
    Column(modifier = Modifier.fillMaxWidth().clickable(
        enabled = Session.isManager(),
        onClick = { openProductEditor(editing, values, formError, showEditor, row) }
    )) {
        CardBox {
            Row(
                modifier = Modifier.padding(12.dp).fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                PartTypePill(row.s("part_type", "custom"))
                Spacer(Modifier.width(6.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = row.s("name", ""),
                        fontWeight = FontWeight.Bold,
                        fontSize = 15.sp,
                        color = Color(0xFF263238)
                    )
                    Text(
                        text = row.s("model", "") +
                            "  \u00b7  " + row.s("code", ""),
                        color = Color.Gray,
                        fontSize = 12.sp
                    )
                    Text(
                        text = "\u6750\u8d28 " + row.s("material", "-") +
                            "  \u00b7  \u5355\u91cd " +
                            qty(row.d("weight", 0.0)) + " kg",
                        color = Color.DarkGray,
                        fontSize = 12.sp
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        text = qty(row.d("stock", 0.0)),
                        fontWeight = FontWeight.Bold,
                        fontSize = 18.sp,
                        color = if (row.i("stock_low", 0) == 1) redAlert
                        else Color(0xFF263238)
                    )
                    Text(
                        text = row.s("unit", "") + " \u00b7 \u6bdb\u576f " +
                            qty(row.d("blank_stock", 0.0)),
                        color = Color.Gray,
                        fontSize = 12.sp
                    )
                }
            }
            if (Session.isManager()) {
                Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp)) {
                    // The target and fresh defaults are set in one click handler, so the dialog
                    // opens without leftovers from an earlier product.
                    TextButton(onClick = {
                        adjustTarget.value = row
                        adjustType.value = "in"
                        adjustQty.value = ""
                        adjustRemark.value = ""
                        adjustError.value = null
                    }) { Text("\u8c03\u6574\u5e93\u5b58") }
                    Spacer(modifier = Modifier.weight(1f))
                    TextButton(onClick = { openProductEditor(editing, values, formError, showEditor, row) }) {
                        Text("\u7f16\u8f91")
                    }
                    // Only marks the row; the confirm dialog in ProductsScreen does the deleting.
                    TextButton(
                        onClick = { deleteTarget.value = row },
                        colors = ButtonDefaults.textButtonColors(contentColor = redAlert)
                    ) { Text("\u5220\u9664") }
                }
            }
        }
    }
}

@Composable
private fun productsFooter() {
    ApiErrorText(null)
}

// Part-type badge of a product row: "standard" or, for anything else, "custom".
@Composable
private fun PartTypePill(partType: String) {
    if (partType == "standard") StatusBadge("released", "\u6807\u51c6\u4ef6")
    else StatusBadge("pending", "\u975e\u6807\u4ef6")
}

// --------- 物料 ---------

fun openMaterialsEditor(editing: MutableState<JSONObject?>, values: MutableState<Map<String, String>>, formError: MutableState<String?>, showEditor: MutableState<Boolean>, row: JSONObject?) {
    setEditing(editing, row)
    setValues(
        values,
        if (row == null) {
            // A new material starts with unit 件, status "1" and empty text everywhere else.
            mapOf("code" to "", "name" to "", "spec" to "", "unit" to "\u4ef6", "stock" to "", "min_stock" to "", "remark" to "", "status" to "1")
        } else {
            // An edit formats stock and min_stock with qty and turns status into text; a blank
            // unit becomes 件.
            mapOf(
                "code" to row.s("code"),
                "name" to row.s("name"),
                "spec" to row.s("spec"),
                "unit" to row.s("unit").ifBlank { "\u4ef6" },
                "stock" to qty(row.d("stock")),
                "min_stock" to qty(row.d("min_stock")),
                "remark" to row.s("remark"),
                "status" to row.i("status").toString(),
            )
        },
    )
    setFormError(formError, null)
    setShowEditor(showEditor, true)
}

// Builds the request body from the form values and saves the material in the background.
private fun submitMaterial(scope: CoroutineScope, editing: MutableState<JSONObject?>, values: MutableState<Map<String, String>>, saving: MutableState<Boolean>, formError: MutableState<String?>, api: ApiController, context: Context, showEditor: MutableState<Boolean>) {
    val body = JSONObject()
    getEditing(editing)?.let { body.put("id", it.i("id")) }
    body.put("code", getValues(values)["code"].orEmpty())
    body.put("name", getValues(values)["name"].orEmpty())
    body.put("spec", getValues(values)["spec"].orEmpty())
    // The 件 fallback applies only when the key is missing.
    body.put("unit", getValues(values)["unit"] ?: "\u4ef6")
    // stock is sent on edits too, from the prefilled text, because the stock input is shown only
    // for new materials.
    body.put("stock", getValues(values)["stock"].orEmpty().toDoubleOrNull() ?: 0.0)
    body.put("min_stock", getValues(values)["min_stock"].orEmpty().toDoubleOrNull() ?: 0.0)
    body.put("remark", getValues(values)["remark"].orEmpty())
    body.put("status", getValues(values)["status"].orEmpty().toIntOrNull() ?: 1)
    setSaving(saving, true)
    setFormError(formError, null)
    scope.launch {
        // CreateMaterialRequest(body) runs through onIo for new and existing materials alike; only
        // the id key differs between them.
        val result = runCatching { onIo(CreateMaterialRequest(body)) }
        setSaving(saving, false)
        // A failure leaves the message in the dialog; only a success closes it, refreshes the list
        // and shows a toast.
        result.onFailure { setFormError(formError, it.readable()) }
        result.onSuccess {
            setShowEditor(showEditor, false)
            api.refresh()
            context.toastShort("\u7269\u6599\u5df2\u4fdd\u5b58")
        }
    }
}

@Composable
fun MaterialsScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var keyword by remember { mutableStateOf("") }

    // Each value has a holder, which is passed to the top-level functions and to
    // MaterialsItemContent, and a delegate, which this body reads.
    val showEditorState = remember { mutableStateOf(false) }
    var showEditor by showEditorState
    val editingState = remember { mutableStateOf<JSONObject?>(null) }
    var editing by editingState
    val valuesState = remember { mutableStateOf(mapOf<String, String>()) }
    var values by valuesState
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    val formErrorState = remember { mutableStateOf<String?>(null) }
    var formError by formErrorState
    val deleteTargetState = remember { mutableStateOf<JSONObject?>(null) }
    var deleteTarget by deleteTargetState

    // 库存调整（入库 / 出库）
    val adjustTargetState = remember { mutableStateOf<JSONObject?>(null) }
    var adjustTarget by adjustTargetState
    val adjustTypeState = remember { mutableStateOf("in") }
    var adjustType by adjustTypeState
    val adjustQtyState = remember { mutableStateOf("") }
    var adjustQty by adjustQtyState
    val adjustRemarkState = remember { mutableStateOf("") }
    var adjustRemark by adjustRemarkState
    val adjustingState = remember { mutableStateOf(false) }
    var adjusting by adjustingState
    val adjustErrorState = remember { mutableStateOf<String?>(null) }
    var adjustError by adjustErrorState

    // The keyword is both the parameter sent with the request and the third argument.
    val api = rememberApi(
        "materials",
        mapOf("keyword" to keyword),
        keyword,
    )

    Box(Modifier.fillMaxSize().background(pageBg)) {
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                SearchField(keyword, { keyword = it }, "搜索物料编号 / 名称 / 规格")
            }
            val s = api.state
            when {
                s.loading -> LoadingView()
                s.error != null -> ErrorView(s.error ?: "加载失败", api.refresh)
                else -> {
                    val items = s.data.a("items")
                    LazyColumn(
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        if (items.isEmpty()) item { EmptyView("暂无物料") }
                        // One card per material (MaterialsItemContent / MaterialsRowContent): the
                        // low-stock badge, and edit, stock adjustment and delete for managers only,
                        // as is the add button.
                        items(items.size) { index ->
                            MaterialsItemContent(
                                items, editingState, valuesState, formErrorState, showEditorState, adjustTargetState,
                                adjustTypeState, adjustQtyState, adjustRemarkState, adjustErrorState, deleteTargetState,
                            )(this, index)
                        }
                        item { Spacer(Modifier.height(80.dp)) }
                    }
                }
            }
        }
        // Only managers get the add button, which opens an empty material form.
        if (Session.isManager()) {
            ExtendedFloatingActionButton(
                onClick = { openMaterialsEditor(editingState, valuesState, formErrorState, showEditorState, null) },
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
                containerColor = greenPrimary, contentColor = Color.White,
                icon = { Icon(Icons.Default.Add, null) }, text = { Text("新增") })
        }
    }

    if (showEditor) {
        // Dismissing only hides the dialog. The next openMaterialsEditor call replaces the values, so
        // stale input never reaches a new form.
        FormDialog(true, if (editing == null) "新增物料" else "编辑物料", saving, { showEditor = false }, {
            // submitMaterial reads the same holders the inputs below write.
            submitMaterial(scope, editingState, valuesState, savingState, formErrorState, api, context, showEditorState)
        }) {
            AppTextField("物料编号", values["code"] ?: "", { values = values + ("code" to it) })
            AppTextField("物料名称", values["name"] ?: "", { values = values + ("name" to it) })
            AppTextField("规格", values["spec"] ?: "", { values = values + ("spec" to it) })
            AppTextField("单位", values["unit"] ?: "", { values = values + ("unit" to it) })
            NumberField("安全库存", values["min_stock"] ?: "", { values = values + ("min_stock" to it) })
            // Opening stock can be entered only when creating a material.
            if (editing == null) NumberField("期初库存", values["stock"] ?: "", { values = values + ("stock" to it) })
            AppTextField("备注", values["remark"] ?: "", { values = values + ("remark" to it) }, singleLine = false)
            SelectField("状态", listOf("1" to "启用", "0" to "停用"), values["status"] ?: "1", { values = values + ("status" to it) })
            ApiErrorText(formError)
        }
    }

    // 入库 / 出库
    adjustTarget?.let { m ->
        FormDialog(
            visible = true, title = "库存调整 · " + m.s("name"), saving = adjusting,
            onDismiss = { adjustTarget = null },
            onConfirm = {
                val qty = adjustQty.toDoubleOrNull() ?: -1.0
                if (qty <= 0) { adjustError = "请输入大于 0 的数量"; return@FormDialog }
                adjusting = true; adjustError = null
                // Reached only after the quantity parsed as a number above 0. Blank or unparsable
                // input maps to -1 and is rejected before any request. submitAdjust clears adjusting;
                // on failure the dialog stays open so the user can correct and retry.
                scope.launch { submitAdjust(m, qty, adjustTypeState, adjustRemarkState, adjustingState, adjustErrorState, api, context, adjustTargetState) }
            },
        ) {
            // Shows the stock of the row captured when the adjustment was opened.
            KVRow("当前库存", qty(m.d("stock")))
            // Materials offer only in and out here, without the count adjustment that
            // productAdjustDialog has.
            SelectField("类型", listOf("in" to "入库", "out" to "出库"), adjustType, { adjustType = it })
            NumberField("数量", adjustQty, { adjustQty = it })
            AppTextField("备注", adjustRemark, { adjustRemark = it })
            ApiErrorText(adjustError)
        }
    }

    // The confirm dialog closes before the request finishes. A failure only shows a toast.
    deleteTarget?.let { t ->
        ConfirmDialog(true, "删除确认", "确定删除物料「${t.s("name")}」吗？", "删除",
            { deleteTarget = null; scope.launch { deleteMaterial(t, context, api) } },
            { deleteTarget = null })
    }
}

// --------- 用户 ---------

/*
 * Admin-only employee account list with search, department and team
 * lookups, and an editor dialog.
 */
@Composable
fun UsersScreen() {
    // Non-admins get only the message. The return comes before any state is remembered.
    if (!Session.isAdmin()) { EmptyView("仅系统管理员可访问员工账号"); return }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    var keyword by remember { mutableStateOf("") }
    val showEditorState = remember { mutableStateOf(false) }
    var showEditor by showEditorState
    val editingState = remember { mutableStateOf<JSONObject?>(null) }
    val editing by editingState
    val valuesState = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var values by valuesState
    val savingState = remember { mutableStateOf(false) }
    val saving by savingState
    val formErrorState = remember { mutableStateOf<String?>(null) }
    val formError by formErrorState

    val api = rememberApi("users", mapOf("keyword" to keyword), keyword)

    val depts = remember { mutableStateListOf<JSONObject>() }
    val allTeams = remember { mutableStateListOf<JSONObject>() }
    // The departments and teams load is launched into scope from an effect keyed on Unit, so it
    // starts once when the screen is first composed.
    LaunchedEffect(Unit) { scope.launch { loadDeptsAndTeams(depts, allTeams) } }

    // Keeps the teams whose dept_id equals the form's department. A missing or non-numeric dept_id
    // counts as 1, which matches the default department of a new user; dept_id "3" keeps only the
    // teams with dept_id 3.
    val filteredTeams = derivedStateOf {
        val did = values["dept_id"]?.toIntOrNull() ?: 1
        allTeams.filter { it.i("dept_id") == did }
    }

    Box(Modifier.fillMaxSize().background(PageBg)) {
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                SearchField(keyword, { keyword = it }, "搜索姓名 / 账号 / 班组 / 电话")
            }
            when {
                api.state.loading -> LoadingView()
                api.state.error != null -> ErrorView(api.state.error ?: "加载失败", api.refresh)
                else -> {
                    val items = api.state.data.a("items")
                    LazyColumn(
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        if (items.isEmpty()) item {
                            Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), colors = CardDefaults.cardColors(containerColor = CardBg)) {
                                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                                    Text("无数据", color = TextMineSub, fontSize = 14.sp, textAlign = TextAlign.Center)
                                }
                            }
                        }
                        // Each row is a card with name, role, status, account, department and
                        // team, and the phone when it is present.
                        items(items) { row ->
                            Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(6.dp), colors = CardDefaults.cardColors(containerColor = CardBg)) {
                                Column(Modifier.padding(14.dp)) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text(row.s("real_name", "—"), color = TextMainColor, fontSize = 18.sp)
                                        Spacer(Modifier.weight(1f))
                                        // A role missing from the map is shown as its raw text.
                                        val roleMap = mapOf("admin" to "管理员", "manager" to "主管", "inspector" to "检验员", "worker" to "操作工")
                                        Text(roleMap[row.s("role", "")] ?: row.s("role", ""),
                                            color = TextWarning, fontSize = 11.sp,
                                            modifier = Modifier.background(Color(0xFF3A2A12), RoundedCornerShape(3.dp)).padding(horizontal = 8.dp, vertical = 2.dp))
                                        Spacer(Modifier.width(8.dp))
                                        // Status 1 is shown in green; anything else is shown in
                                        // red.
                                        Text(if (row.i("status", 1) == 1) "启用" else "停用",
                                            color = if (row.i("status", 1) == 1) GreenPrimary else DangerRed, fontSize = 11.sp)
                                    }
                                    Spacer(Modifier.height(4.dp))
                                    // Accounts with is_boss equal to 1 get an extra marker after
                                    // the account name.
                                    Text("账号：${row.s("username", "")}${if (row.i("is_boss", 0) == 1) "　[老板·可筛选部门]" else ""}",
                                        color = TextMineSub, fontSize = 13.sp)
                                    // Department and team names are joined with " / " after empty
                                    // ones are dropped. When both are empty, the line falls back
                                    // to the unassigned text.
                                    val deptTeam = listOf(
                                        row.s("dept_name"),
                                        row.s("team_name")
                                    ).filter { !it.isNullOrEmpty() }.joinToString(" / ")
                                    Text("部门：${deptTeam.ifEmpty { "未分配" }}", color = TextMineSub, fontSize = 13.sp)
                                    if (row.s("phone", "").isNotEmpty()) {
                                        Text("电话：${row.s("phone", "")}", color = TextMineSub, fontSize = 13.sp)
                                    }
                                    Spacer(Modifier.height(6.dp))
                                    // Edit opens the shared editor with this row.
                                    TextButton(onClick = { openUserEditor(editingState, valuesState, formErrorState, showEditorState, row) }) { Text("编辑") }
                                }
                            }
                        }
                        item { Spacer(Modifier.height(72.dp)) }
                    }
                }
            }
        }
        // The add button has no role check of its own; the admin gate at the top already covers
        // the whole screen.
        ExtendedFloatingActionButton(
            text = { Text("＋ 新增", fontSize = 14.sp) },
            icon = { Text("＋", fontSize = 20.sp) },
            onClick = { openUserEditor(editingState, valuesState, formErrorState, showEditorState, null) },
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
            containerColor = GreenPrimary,
            contentColor = Color.White
        )
    }

    if (showEditor) {
        val title = if (editing == null) "新增员工账号" else "编辑员工账号"
        // Confirm runs submitUser; dismiss only hides the dialog.
        FormDialog(
            visible = true,
            title = title,
            saving = saving,
            onDismiss = { showEditor = false },
            onConfirm = { submitUser(scope, editingState, valuesState, savingState, formErrorState, api, ctx, showEditorState) }
        ) {
            AppTextField(label = "登录账号", value = values["username"] ?: "", onValueChange = { values = values + ("username" to it) })
            AppTextField(label = "姓名", value = values["real_name"] ?: "", onValueChange = { values = values + ("real_name" to it) })
            SelectField("角色", listOf("admin" to "系统管理员", "manager" to "生产主管", "inspector" to "检验员", "worker" to "操作工"), values["role"] ?: "worker", { values = values + ("role" to it) })
            // Choosing a department also resets team_id to "0", so a team from the previous
            // department is not kept.
            SelectField("所属部门", depts.map { it.i("id").toString() to it.s("name") }, values["dept_id"] ?: "1", { values = values + ("dept_id" to it) + ("team_id" to "0") })
            // The checkbox writes is_boss as "1" or "0".
            CheckboxField("可跨部门查看 / 登录时选择部门", values["is_boss"] == "1", { values = values + ("is_boss" to (if (it) "1" else "0")) })
            // Team options are "0" plus the teams of the chosen department, taken from
            // filteredTeams.
            SelectField("班组（按部门联动）", listOf("0" to "未分组") + filteredTeams.value.map { it.i("id").toString() to it.s("name") }, values["team_id"] ?: "0", { values = values + ("team_id" to it) })
            AppTextField(label = "电话", value = values["phone"] ?: "", onValueChange = { values = values + ("phone" to it) })
            // The label tells a new account that it needs an initial password, and an edit that a
            // blank field keeps the old one. The form itself does not check the length.
            AppTextField(label = if (editing == null) "初始密码（至少 6 位）" else "新密码（留空不修改）", value = values["password"] ?: "", onValueChange = { values = values + ("password" to it) })
            SelectField("状态", listOf("1" to "启用", "0" to "停用"), values["status"] ?: "1", { values = values + ("status" to it) })
            ApiErrorText(formError)
        }
    }
}

/**
 * Overload of the employee screen for a caller that passes the signed-in user, the ApiController,
 * the page padding and a scope. It shows a header, a search row, an add entry and the role panel,
 * and edits through UserEditorDialog. Saving is refused with a form error unless user.role is
 * "admin", and a null user renders nothing.
 */
@Composable
fun UsersScreen(user: UserInfo?, api: ApiController, padding: PaddingValues, scope: CoroutineScope) {
    if (user == null) return
    val context = LocalContext.current
    val keyword = remember { mutableStateOf("") }
    val showEditor = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<JSONObject?>(null) }
    val values = remember { mutableStateOf(mapOf<String, String>()) }
    val saving = remember { mutableStateOf(false) }
    val formError = remember { mutableStateOf<String?>(null) }

    // Page puts the api's error, if any, above the content.
    Page(api, padding) {
        Header("员工与账号", "账号、角色、组别等维护入口。")
        Search(keyword, "搜索姓名/账号/手机号") {}
        // Both the row and its button open an empty employee editor.
        Row(Modifier.padding(bottom = 12.dp).clickable { openUserEditor(editing, values, formError, showEditor, null) }, horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) { Text("职能角色", color = Ink, fontSize = 12.sp, fontWeight = FontWeight.Bold); Button(onClick = { openUserEditor(editing, values, formError, showEditor, null) }, colors = ButtonDefaults.buttonColors(containerColor = Green), shape = RoundedCornerShape(8.dp), contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)) { Text("+ 新增员工", fontSize = 12.sp) } }; RolePanel()
    }
    // onSubmit checks the role first; a non-admin sees the error and no request is made.
    UserEditorDialog(showEditor.value, editing.value, values, saving.value, formError, { show -> showEditor.value = show }) onSubmit@{
        if (user.role != "admin") {
            formError.value = "仅系统管理员可维护员工账号"
            return@onSubmit
        }
        submitUser(scope, editing, values, saving, formError, api, context, showEditor)
    }
}

// A null row opens the editor for a new employee with default form values.
internal fun openUserEditor(editing: MutableState<JSONObject?>, values: MutableState<Map<String, String>>, formError: MutableState<String?>, showEditor: MutableState<Boolean>, row: JSONObject?) {
    editing.value = row
    // New employees default to role worker, department "1", team "0" and status "1". The password
    // is empty in both branches, so an edit sends an empty password unless one is typed.
    values.value = if (row == null) {
        mapOf("username" to "", "real_name" to "", "role" to "worker", "dept_id" to "1", "is_boss" to "0", "team_id" to "0", "team" to "", "phone" to "", "password" to "", "status" to "1")
    } else {
        mapOf(
            "username" to row.s("username"),
            "real_name" to row.s("real_name"),
            "role" to row.s("role").ifBlank { "worker" },
            "dept_id" to row.i("dept_id").toString(),
            "is_boss" to row.i("is_boss").toString(),
            "team_id" to row.i("team_id").toString(),
            "team" to row.s("team"),
            "phone" to row.s("phone"),
            "password" to "",
            "status" to row.i("status").toString()
        )
    }
    formError.value = null
    showEditor.value = true
}

/**
 * Builds the employee body from the form with fallbacks and saves it. Missing or non-numeric
 * numbers fall back: a dept_id of "x" is sent as 1, and team_id falls back to 0, is_boss to 0 and
 * status to 1. The id is added only when editing, and the password is sent as typed.
 */
private fun submitUser(scope: CoroutineScope, editing: MutableState<JSONObject?>, values: MutableState<Map<String, String>>, saving: MutableState<Boolean>, formError: MutableState<String?>, api: ApiController, context: Context, showEditor: MutableState<Boolean>) {
    val body = JSONObject()
    editing.value?.let { body.put("id", it.i("id")) }
    body.put("username", values.value["username"] ?: "")
    body.put("real_name", values.value["real_name"] ?: "")
    body.put("role", values.value["role"] ?: "worker")
    body.put("dept_id", (values.value["dept_id"] ?: "1").toIntOrNull() ?: 1)
    body.put("is_boss", (values.value["is_boss"] ?: "0").toIntOrNull() ?: 0)
    body.put("team_id", (values.value["team_id"] ?: "0").toIntOrNull() ?: 0)
    body.put("team", values.value["team"] ?: "")
    body.put("phone", values.value["phone"] ?: "")
    body.put("password", values.value["password"] ?: "")
    body.put("status", (values.value["status"] ?: "1").toIntOrNull() ?: 1)
    saving.value = true
    formError.value = null
    // On failure (a refused save included) the editor stays open with the error shown. Only on
    // success is it closed, the lists refreshed and a toast shown.
    scope.launch {
        // postJson catches the request's exception and reports it as a PostResult with isSuccess
        // false. error() turns that back into a thrown exception carrying its message, or the
        // save-failed text when there is none, so runCatching sees the failure.
        val result = runCatching { onIo { postJson("/api/users", body).also { if (!it.isSuccess) error(it.message ?: "保存失败") } } }
        saving.value = false
        // The failure message goes into the form, which keeps the editor open.
        result.exceptionOrNull()?.let { formError.value = readable(it) }
        if (result.isSuccess) {
            showEditor.value = false
            api.refresh()
            toastShort(context, "员工账号已保存")
        }
    }
}

/**
 * Lists the roles with their descriptions, with a divider between rows but none after the last.
 */
@Composable
internal fun RolePanel() {
    CardBox {
        SectionTitle("职能权限")
        roles.forEachIndexed { index, role ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 9.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(role.first, color = Ink, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                // The description column has a fixed width, so the descriptions line up across
                // rows.
                Text(role.second, color = Muted, fontSize = 11.sp, modifier = Modifier.width(238.dp))
            }
            if (index != roles.lastIndex) HorizontalDivider()
        }
    }
}

/**
 * Process maintenance screen with tabs for the parent type and the status, a search box, and a
 * card list loaded by reload; a null user renders nothing. reload sends a single filter text built
 * from the three inputs. Edits go through openProcessEditor, ProcessEditorDialog and onSubmit,
 * which refreshes api on success.
 */
@Composable
internal fun ProcessScreen(user: UserInfo?, api: ApiController, padding: PaddingValues, scope: CoroutineScope) {
    if (user == null) return
    val context = LocalContext.current
    // The type, status, keyword and dialog flag are saveable, so they survive recreation; rows and
    // form state are plain remembered state.
    val processType = rememberSaveable { mutableStateOf("suzhuang_workshop") }
    val statusId = rememberSaveable { mutableStateOf("all") }
    val keyword = rememberSaveable { mutableStateOf("") }
    val showEditor = rememberSaveable { mutableStateOf(false) }
    val editing = remember { mutableStateOf<JSONObject?>(null) }
    val values = remember { mutableStateOf(mapOf<String, String>()) }
    val saving = remember { mutableStateOf(false) }
    val formError = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(true) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val rows = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Launches in the caller's scope: it raises loading, clears the old error and runs the fetch
    // through onIo. Success replaces rows and failure records the readable error; both lower
    // loading.
    fun reload() {
        scope.launch {
            loading.value = true
            loadError.value = null
            runCatching {
                onIo {
                    // The filter joins type, status and the trimmed keyword with "|", and sends
                    // "all" as empty. Type "all", status "1" and keyword " pump " give "|1|pump".
                    fetchRows("/api/processes", (if (processType.value == "all") "" else processType.value) + "|" + (if (statusId.value == "all") "" else statusId.value) + "|" + keyword.value.trim())
                }
            }.fold(
                onSuccess = {
                    rows.value = it
                    loading.value = false
                },
                onFailure = { err ->
                    loadError.value = readable(err)
                    loading.value = false
                }
            )
        }
    }
    // Changing the type or status tab reloads at once; keyword edits reload only through the
    // search button.
    LaunchedEffect(processType.value, statusId.value) {
        reload()
    }
    // Also reloads whenever api.refreshKey changes.
    LaunchedEffect(api.refreshKey) {
        reload()
    }
    Page(api, padding) {
        Header("工序维护", "先选母类，再维护子工序。")
        // Keys and labels are paired by position.
        Seg(
            listOf("all", "suzhuang_workshop", "suqin_workshop"),
            processType.value,
            listOf("全部", "组装", "塑料")
        ) { processType.value = it }
        Statuses(statusId.value) { statusId.value = it }
        // Typing writes keyword. The small indicator shows only while a reload runs with rows
        // already on screen, and the search button runs reload.
        Search(
            keyword, "搜索工序名称/代码/说明",
            refreshing = loading.value && rows.value.isNotEmpty(),
            setValue = keyword
        ) { reload() }
        // The role is passed so that only admins and managers can open a card for editing.
        ProcessTable(rows.value, loading.value, loadError.value, user.role) { row -> openProcessEditor(editing, values, formError, showEditor, row) }
    }
    // onSubmit is passed by name, and the trailing lambda is onShow, which the dialog calls with
    // false on dismiss.
    ProcessEditorDialog(showEditor.value, editing.value, values, saving.value, formError, onSubmit = { onSubmit(scope, editing, values, saving, formError, api, context, showEditor) }) { show -> showEditor.value = show }
}

/**
 * Builds the process body from the form and saves it. The id is added only when editing,
 * sort_order goes out as an integer with 0 for blank or non-numeric text, and the other keys go
 * out as text with "" when missing. saving drops in also before fold, so both outcomes clear it.
 * Success closes the editor, refreshes the list and shows a toast; failure leaves the message in
 * the form.
 */
private fun onSubmit(scope: CoroutineScope, editing: MutableState<JSONObject?>, values: MutableState<Map<String, String>>, saving: MutableState<Boolean>, formError: MutableState<String?>, api: ApiController, context: Context, showEditor: MutableState<Boolean>) { val body = JSONObject(); editing.value?.let { body.put("id", it.i("id")) }; val form = values.value; body.put("process_type", form["process_type"] ?: ""); body.put("name", form["name"] ?: ""); body.put("short_name", form["short_name"] ?: ""); body.put("code", form["code"] ?: ""); body.put("sort_order", form["sort_order"]?.toIntOrNull() ?: 0); body.put("standard_text", form["standard_text"] ?: ""); body.put("remark", form["remark"] ?: ""); saving.value = true; formError.value = null; scope.launch { runCatching { onIo { sendProcess(body) } }.also { saving.value = false }.fold(onSuccess = { showEditor.value = false; api.refresh(); toastShort(context, "工序已保存") }, onFailure = { err -> formError.value = readable(err) }) } }

/**
 * Turns a refused postJson result into a thrown error, with a generic save-failed message when
 * none came back.
 */
private fun sendProcess(body: JSONObject) { val result = postJson("/api/processes", body); if (!result.isSuccess) error(result.message ?: "保存失败") }

/**
 * An unknown role is returned unchanged.
 */
internal fun roleText(role: String): String = when (role) {
    "worker" -> "操作工"
    "inspector" -> "检验员"
    "admin" -> "系统管理员"
    "manager" -> "生产主管"
    else -> role
}

/**
 * Copies a fixed set of user fields into a new object for each array element; no password key is
 * copied. Each element must be a JSON object, because getJSONObject throws otherwise.
 */
internal fun parseUsers(array: JSONArray): List<JSONObject> = (0 until array.length()).map { index -> val source = array.getJSONObject(index); JSONObject().put("id", source.i("id")).put("username", source.s("username")).put("real_name", source.s("real_name")).put("role", source.s("role")).put("dept_id", source.i("dept_id", 1)).put("is_boss", source.i("is_boss")).put("team_id", source.i("team_id")).put("team", source.s("team")).put("phone", source.s("phone")).put("status", source.i("status")) }

/**
 * Same pattern for machines. The team label comes from getCompositeLabel, so an empty team text is
 * replaced by the names in the teams array joined with "、".
 */
internal fun parseMachines(array: JSONArray): List<JSONObject> = (0 until array.length()).map { index -> val source = array.getJSONObject(index); JSONObject().put("id", source.i("id")).put("machine_code", source.s("machine_code")).put("machine_name", source.s("machine_name")).put("process_id", source.i("process_id")).put("process", source.s("process")).put("capacity_desc", source.s("capacity_desc")).put("ye_tai_num", source.s("ye_tai_num")).put("is_fixed", source.i("is_fixed")).put("dept_id", source.i("dept_id", 1)).put("team_id", source.i("team_id")).put("team", source.getCompositeLabel("team", "teams", "name")).put("status", source.i("status", 1)) }

/**
 * Blank process form with sort order "0" and the given type, which defaults to suzhuang_workshop.
 */
internal fun emptyProcess(type: String = "suzhuang_workshop") = mapOf("id" to "", "process_type" to type, "name" to "", "short_name" to "", "code" to "", "sort_order" to "0", "standard_text" to "", "remark" to "")

/**
 * Text form of a process row for the editor: a blank type becomes suzhuang_workshop, and numbers
 * become text.
 */
internal fun processToText(row: JSONObject) = mapOf("id" to row.i("id").toString(), "process_type" to row.s("process_type").ifBlank { "suzhuang_workshop" }, "name" to row.s("name"), "short_name" to row.s("short_name"), "code" to row.s("code"), "sort_order" to row.i("sort_order").toString(), "standard_text" to row.s("standard_text"), "remark" to row.s("remark"))

// The signed-in user that UsersScreen(user, …) and ProcessScreen take: the session holds its role.
typealias UserInfo = Session

/** A save's outcome: a refused or failed request comes back as isSuccess = false with its message. */
internal class PostResult(val isSuccess: Boolean, val message: String?)

/**
 * Any Exception from Api.post becomes a failed PostResult with its readable text, so callers check
 * isSuccess instead of catching.
 */
internal fun postJson(path: String, body: JSONObject): PostResult =
    try { Api.post(path, body); PostResult(true, null) } catch (e: Exception) { PostResult(false, e.readable()) }

/**
 * The filter text is sent as the single filter parameter, and the response's items are returned.
 */
internal fun fetchRows(path: String, filter: String): List<JSONObject> = Api.get(path, mapOf("filter" to filter)).a("items")

// A label from the key's own text, or else the names of the objects in arrayKey.
private fun JSONObject.getCompositeLabel(key: String, arrayKey: String, nameKey: String): String =
    s(key).ifBlank { a(arrayKey).joinToString("、") { it.s(nameKey) } }

// The role descriptions RolePanel lists.
private val roles = listOf(
    roleText("admin") to "全部模块，维护员工账号与角色权限",
    roleText("manager") to "工单、计划、基础资料与发货",
    roleText("inspector") to "首检、质检报工与检验资料",
    roleText("worker") to "扫码报工与本人任务",
)

@Composable
private fun Page(api: ApiController, padding: PaddingValues, content: @Composable ColumnScope.() -> Unit) {
    // The outer padding is applied before the scroll and the 12 dp after it, so the scrolling
    // content keeps its inner margin.
    Column(Modifier.fillMaxSize().background(PageBg).padding(padding).verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Shows the api's error above the content.
        ApiErrorText(api.state.error)
        content()
    }
}

@Composable
private fun Header(title: String, subtitle: String) {
    Text(title, color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    Text(subtitle, color = Muted, fontSize = 12.sp)
}

// Typing goes to setValue (or state); onSearch runs from the search button.
@Composable
private fun Search(state: MutableState<String>, placeholder: String, refreshing: Boolean = false, setValue: MutableState<String>? = null, onSearch: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // When setValue is null, typing writes to state itself.
        Box(Modifier.weight(1f)) { SearchField(state.value, { (setValue ?: state).value = it }, placeholder) }
        // The indicator sits between the field and the search button while refreshing is true.
        if (refreshing) CircularProgressIndicator(Modifier.padding(start = 8.dp).size(20.dp), strokeWidth = 2.dp)
        TextButton(onClick = onSearch) { Text("搜索") }
    }
}

/**
 * zip stops at the shorter list, so three keys with two labels would give two tabs.
 */
@Composable
private fun Seg(keys: List<String>, selected: String, labels: List<String>, onSelect: (String) -> Unit) = ScrollTabs(keys.zip(labels), selected, onSelect)

/**
 * Status tabs for all, "1" and "0".
 */
@Composable
private fun Statuses(selected: String, onSelect: (String) -> Unit) = ScrollTabs(listOf("all" to "全部", "1" to "启用", "0" to "停用"), selected, onSelect)

/**
 * Editor for the second users screen. The text fields come from a list of keys and labels, and the
 * role options come from roleText. Visibility is the show argument itself, not a condition around
 * the dialog.
 */
@Composable
private fun UserEditorDialog(show: Boolean, editing: JSONObject?, values: MutableState<Map<String, String>>, saving: Boolean, formError: MutableState<String?>, onShow: (Boolean) -> Unit, onSubmit: () -> Unit) {
    FormDialog(show, if (editing == null) "新增员工" else "编辑员工", saving, { onShow(false) }, onSubmit) {
        // Every field writes a new map built from values plus the changed pair.
        listOf("username" to "登录账号", "real_name" to "姓名", "phone" to "电话", "password" to if (editing == null) "初始密码（至少 6 位）" else "新密码（留空不修改）").forEach { (key, label) ->
            AppTextField(label, values.value[key] ?: "", { values.value = values.value + (key to it) })
        }
        SelectField("角色", listOf("admin", "manager", "inspector", "worker").map { it to roleText(it) }, values.value["role"] ?: "worker", { values.value = values.value + ("role" to it) })
        SelectField("状态", listOf("1" to "启用", "0" to "停用"), values.value["status"] ?: "1", { values.value = values.value + ("status" to it) })
        ApiErrorText(formError.value)
    }
}

// Processes as cards; admins and managers open one to edit.
@Composable
private fun ProcessTable(rows: List<JSONObject>, loading: Boolean, error: String?, role: String, onEdit: (JSONObject) -> Unit) {
    // An error takes precedence over everything. The loading view appears only while there are no
    // rows, so a reload keeps the old rows visible.
    when {
        error != null -> ApiErrorText(error)
        loading && rows.isEmpty() -> LoadingView()
        rows.isEmpty() -> EmptyView("暂无工序")
        else -> rows.forEach { row ->
            CardBox(onClick = if (role == "admin" || role == "manager") ({ onEdit(row) }) else null) {
                Text(row.s("name"), color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                // Code, short name and standard text are joined with " · ", with blank ones
                // dropped.
                Text(listOf(row.s("code"), row.s("short_name"), row.s("standard_text")).filter { it.isNotBlank() }.joinToString(" · "), color = Muted, fontSize = 11.sp)
            }
        }
    }
}

/**
 * Editor for processes: the type select offers the two parent types, and every other key is a text
 * input.
 */
@Composable
private fun ProcessEditorDialog(show: Boolean, editing: JSONObject?, values: MutableState<Map<String, String>>, saving: Boolean, formError: MutableState<String?>, onSubmit: () -> Unit, onShow: (Boolean) -> Unit) {
    FormDialog(show, if (editing == null) "新增工序" else "编辑工序", saving, { onShow(false) }, onSubmit) {
        SelectField("母类", listOf("suzhuang_workshop" to "组装", "suqin_workshop" to "塑料"), values.value["process_type"] ?: "suzhuang_workshop", { values.value = values.value + ("process_type" to it) })
        listOf("name" to "工序名称", "short_name" to "简称", "code" to "代码", "sort_order" to "排序", "standard_text" to "标准说明", "remark" to "备注").forEach { (key, label) ->
            AppTextField(label, values.value[key] ?: "", { values.value = values.value + (key to it) })
        }
        ApiErrorText(formError.value)
    }
}

// A null row opens an empty process of the default type.
private fun openProcessEditor(editing: MutableState<JSONObject?>, values: MutableState<Map<String, String>>, formError: MutableState<String?>, showEditor: MutableState<Boolean>, row: JSONObject?) {
    editing.value = row
    // An existing row is converted by processToText; otherwise emptyProcess supplies the defaults.
    values.value = row?.let { processToText(it) } ?: emptyProcess()
    formError.value = null
    showEditor.value = true
}
