package com.elrirex.mes.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elrirex.mes.data.Session
import com.elrirex.mes.data.a
import com.elrirex.mes.data.d
import com.elrirex.mes.data.i
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.ApiController
import com.elrirex.mes.ui.components.ApiErrorText
import com.elrirex.mes.ui.components.AppTextField
import com.elrirex.mes.ui.components.CardBox
import com.elrirex.mes.ui.components.ConfirmDialog
import com.elrirex.mes.ui.components.EmptyView
import com.elrirex.mes.ui.components.ErrorView
import com.elrirex.mes.ui.components.FormDialog
import com.elrirex.mes.ui.components.KVRow
import com.elrirex.mes.ui.components.LoadingView
import com.elrirex.mes.ui.components.NumberField
import com.elrirex.mes.ui.components.SearchField
import com.elrirex.mes.ui.components.SelectField
import com.elrirex.mes.ui.components.StatusBadge
import com.elrirex.mes.ui.components.onIo
import com.elrirex.mes.ui.components.readable
import com.elrirex.mes.ui.components.rememberApi
import com.elrirex.mes.ui.components.toastShort
import com.elrirex.mes.ui.theme.GreenPrimary
import com.elrirex.mes.ui.theme.greenPrimary
import com.elrirex.mes.ui.theme.pageBg
import com.elrirex.mes.ui.theme.redAlert
import com.elrirex.mes.util.qty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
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

// --------- 产品 ---------

/** 打开产品编辑器：新建时使用默认值，编辑时从行数据回填表单。 */
fun openProductEditor(
    editing: MutableState<JSONObject?>,
    values: MutableState<Map<String, String>>,
    formError: MutableState<String?>,
    showEditor: MutableState<Boolean>,
    row: JSONObject?
) {
    setEditing(editing, row)
    setValues(values, if (row == null) {
        mapOf("code" to "", "name" to "", "family" to "", "model" to "", "part_type" to "custom", "material" to "", "unit" to "件", "weight" to "", "stock" to "", "min_stock" to "", "remark" to "", "status" to "1", "blank_product_id" to "0", "alias_product_id" to "0")
    } else {
        // Blank part_type and unit fall back to the same defaults as a new product. Numbers go
        // through qty and ints become strings, so the form holds only text.
        mapOf("code" to row.s("code"), "name" to row.s("name"), "family" to row.s("family"), "model" to row.s("model"), "part_type" to row.s("part_type").ifBlank { "custom" }, "material" to row.s("material"), "unit" to row.s("unit").ifBlank { "件" }, "weight" to qty(row.d("weight")), "stock" to qty(row.d("stock")), "min_stock" to qty(row.d("min_stock")), "remark" to row.s("remark"), "status" to row.i("status").toString(), "blank_product_id" to row.i("blank_product_id").toString(), "alias_product_id" to row.i("alias_product_id").toString())
    })
    // The old error is cleared before the editor opens, so a failure from a previous save does not
    // carry over.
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
    // An id is sent only when an existing row is being edited; a body without one is a new
    // product.
    val body = JSONObject(); getEditing(editing)?.let { body.put("id", it.i("id")) }
    body.put("code", getValues(values)["code"].orEmpty()); body.put("name", getValues(values)["name"].orEmpty())
    body.put("family", getValues(values)["family"].orEmpty()); body.put("model", getValues(values)["model"].orEmpty())
    // The "custom" fallback applies only when the key is absent. A blank value is sent as blank,
    // unlike the editor, which turns blank into "custom".
    body.put("part_type", getValues(values)["part_type"] ?: "custom")
    body.put("material", getValues(values)["material"].orEmpty()); body.put("unit", getValues(values)["unit"] ?: "件")
    // Blank or non-numeric input is sent as 0.0, so "abc" and "" both save a weight of 0.0.
    body.put("weight", getValues(values)["weight"].orEmpty().toDoubleOrNull() ?: 0.0)
    body.put("stock", getValues(values)["stock"].orEmpty().toDoubleOrNull() ?: 0.0)
    body.put("min_stock", getValues(values)["min_stock"].orEmpty().toDoubleOrNull() ?: 0.0)
    // An unparsable status falls back to 1, the same as the new-product default.
    body.put("remark", getValues(values)["remark"].orEmpty()); body.put("status", getValues(values)["status"].orEmpty().toIntOrNull() ?: 1)
    // Blank or invalid link ids become 0, matching the "0" the editor starts new products with.
    body.put("blank_product_id", getValues(values)["blank_product_id"].orEmpty().toIntOrNull() ?: 0)
    body.put("alias_product_id", getValues(values)["alias_product_id"].orEmpty().toIntOrNull() ?: 0)
    // The error is reset and saving is set before launching, so the state covers the whole
    // request.
    setSaving(saving, true); setFormError(formError, null)
    // The result is captured with runCatching so a failed save never escapes the coroutine. Saving
    // is cleared first on every outcome. On failure the editor stays open with the readable error.
    scope.launch { val result = runCatching { onIo(ProductsSubmitRequest(body)) }; setSaving(saving, false); result.exceptionOrNull()?.let { setFormError(formError, it.readable()) }
        if (result.isSuccess) { setShowEditor(showEditor, false); api.refresh(); context.toastShort("产品已保存") } }
}

@Composable
fun ProductsScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val keyword = remember { mutableStateOf("") }
    val partType = remember { mutableStateOf("") }
    val showEditor = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<JSONObject?>(null) }
    val values = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val saving = remember { mutableStateOf(false) }
    val formError = remember { mutableStateOf<String?>(null) }
    val deleteTarget = remember { mutableStateOf<JSONObject?>(null) }
    val adjustTarget = remember { mutableStateOf<JSONObject?>(null) }
    val adjustType = remember { mutableStateOf("in") }
    val adjustQty = remember { mutableStateOf("") }
    val adjustRemark = remember { mutableStateOf("") }
    val adjusting = remember { mutableStateOf(false) }
    val adjustError = remember { mutableStateOf<String?>(null) }

    // The third argument joins both filters with "|", so changing either one gives a different
    // key. For example, keyword "M8" with type "standard" gives "M8|standard", and with all types
    // it gives "M8|".
    val api = rememberApi(
        "products",
        mapOf("keyword" to keyword.value, "part_type" to partType.value),
        keyword.value + "|" + partType.value
    )
    val optionsApi = rememberApi("options")
    val productOptions = optionsApi.state.data.a("products").toPickerOptions("id", "name", "model")
    // Products that can be linked as shared blank or alias: everything except the one being edited
    val shareOptions = remember(productOptions, editing.value) {
        // With no product being edited, selfId is empty and the filter below keeps every option
        // with a non-empty id.
        val selfId = editing.value?.i("id")?.toString() ?: ""
        // The "0" entry matches the default that both picker fields fall back to, so an unset link
        // shows this entry.
        listOf(PickerOption("0", "\uff08\u4e0d\u8bbe\u7f6e\uff09")) + productOptions.filter { it.id != selfId }
    }

    Box(modifier = Modifier.fillMaxSize().background(pageBg)) {
        Column(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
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
                // The fallback text is used only if the error reads as null on this second access.
                state.error != null -> ErrorView(state.error ?: "\u52a0\u8f7d\u5931\u8d25", api.refresh)
                else -> {
                    val rows = state.data.a("items")
                    LazyColumn(
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The empty hint is an extra item, so the footer item below is still added
                        // when there are no rows.
                        if (rows.isEmpty()) {
                            item { productsEmptyHint() }
                        }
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
        // Creating products is limited to managers, matching the manager-only row actions.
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
        // Cancel only hides the dialog. editing and values keep their contents until openEditor
        // runs again.
        FormDialog(
            true,
            if (editing.value == null) "\u65b0\u589e\u4ea7\u54c1" else "\u7f16\u8f91\u4ea7\u54c1",
            saving.value,
            { showEditor.value = false },
            { submitProduct(scope, editing, values, saving, formError, api, context, showEditor) }
        ) {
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
            // A missing part_type shows as "custom", the same default the row pill uses.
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
            // A missing status is shown as "1".
            SelectField(
                "\u72b6\u6001",
                listOf("1" to "\u542f\u7528", "0" to "\u505c\u7528"),
                values.value["status"] ?: "1",
                { values.value = values.value + ("status" to it) }
            )
            ApiErrorText(formError.value)
        }
    }

    // Read once into a local so the launched coroutine below keeps this row after adjustTarget is
    // cleared on success.
    val target = adjustTarget.value
    if (target != null) {
        FormDialog(
            true,
            "\u5e93\u5b58\u8c03\u6574 \u00b7 " + target.s("model"),
            adjusting.value,
            { adjustTarget.value = null },
            {
                // Blank or unparsable input becomes -1.0, which fails the check below, so one
                // check covers bad text and negative numbers.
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
                        productsScreenAdjust(target, change, adjustType, adjustRemark, adjusting, adjustError, api, context, adjustTarget)
                    }
                }
            }
        ) {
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
            NumberField(
                if (adjustType.value == "adjust") "\u8c03\u6574\u540e\u5e93\u5b58" else "\u6570\u91cf",
                adjustQty.value,
                { adjustQty.value = it }
            )
            AppTextField("\u5907\u6ce8", adjustRemark.value, { adjustRemark.value = it })
            ApiErrorText(adjustError.value)
        }
    }

    // Captured before deleteTarget is cleared in the confirm handler, so the request still has the
    // row's id.
    val removeTarget = deleteTarget.value
    if (removeTarget != null) {
        ConfirmDialog(
            true,
            "\u5220\u9664\u786e\u8ba4",
            "\u786e\u5b9a\u5220\u9664\u300c" + removeTarget.s("name") + " / " +
                removeTarget.s("model") + "\u300d\u5417\uff1f",
            "\u5220\u9664",
            {
                // The dialog closes at once, before the request runs. A failed delete is reported
                // only by a toast and the list is not refreshed.
                deleteTarget.value = null
                scope.launch { productsDeleteAction(removeTarget, context, api) }
            },
            { deleteTarget.value = null }
        )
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
    // Row taps open the editor only for managers. The edit button below calls the same openEditor
    // with this row, so both paths fill the form the same way.
    Column(modifier = Modifier.fillMaxWidth().clickable(
        enabled = Session.isManager(),
        onClick = { openProductEditor(editing, values, formError, showEditor, row) }
    )) {
        CardBox {
            Row(
                modifier = Modifier.padding(12.dp).fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Rows without a part_type are shown as "custom", matching the editor's default.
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
                    // Every adjustment starts from type "in" with empty quantity and remark, so
                    // input from the previous row does not carry over.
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
