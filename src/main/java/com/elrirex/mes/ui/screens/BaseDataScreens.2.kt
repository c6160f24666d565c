package com.elrirex.mes.ui.screens

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elrirex.mes.data.i
import com.elrirex.mes.ui.components.ApiController
import com.elrirex.mes.ui.components.onIo
import com.elrirex.mes.ui.components.readable
import com.elrirex.mes.ui.components.toastShort
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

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
        val result = runCatching { onIo { submitRequest(resource, body) } }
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
    // optString gives "" for a missing key, so a row without contact or phone still builds a
    // string.
    SimpleCrudScreen("customers", "客户", listOf(
        CrudField("code", "客户编号"),
        CrudField("name", "客户名称"),
        CrudField("contact", "联系人"),
        CrudField("phone", "联系电话"),
        CrudField("address", "地址", wide = true),
        CrudField("remark", "备注", wide = true),
    ), { row -> "${row.optString("contact")} ${row.optString("phone")}" })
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
    ), { row -> "${row.optString("contact")} ${row.optString("phone")}" })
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
    ), { row -> row.optString("process_type") })
}

@Composable
fun ProcessesScreen() {
    SimpleCrudScreen("processes", "工序", listOf(
        CrudField("code", "工序编号"),
        CrudField("name", "工序名称"),
        CrudField("unit_price", "工序单价", numeric = true),
        CrudField("description", "工序说明", wide = true),
        CrudField("status", "状态", status = true),
    ), { row -> row.optString("code") })
}
