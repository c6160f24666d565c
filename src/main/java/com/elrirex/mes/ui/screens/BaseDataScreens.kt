package com.elrirex.mes.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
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
import androidx.compose.ui.unit.dp
import com.elrirex.mes.data.Session
import com.elrirex.mes.data.a
import com.elrirex.mes.data.d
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
import com.elrirex.mes.ui.theme.pageBg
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
