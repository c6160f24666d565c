package com.elrirex.mes.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.elrirex.mes.data.Api
import com.elrirex.mes.data.d
import com.elrirex.mes.data.i
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.ApiController
import com.elrirex.mes.ui.components.onIo
import com.elrirex.mes.ui.components.readable
import com.elrirex.mes.ui.components.toastShort
import com.elrirex.mes.util.qty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun getKeyword(keyword: MutableState<String>): String {
    return keyword.value
}

private fun setKeyword(keyword: MutableState<String>, value: String) {
    keyword.value = value
}

private fun getShowEditor(showEditor: MutableState<Boolean>): Boolean {
    return showEditor.value
}

private fun setShowEditor(showEditor: MutableState<Boolean>, value: Boolean) {
    showEditor.value = value
}

private fun getEditing(editing: MutableState<JSONObject?>): JSONObject? {
    return editing.value
}

private fun setEditing(editing: MutableState<JSONObject?>, value: JSONObject?) {
    editing.value = value
}

fun getValues(values: MutableState<Map<String, String>>): Map<String, String> {
    return values.value
}

fun setValues(values: MutableState<Map<String, String>>, value: Map<String, String>) {
    values.value = value
}

private fun getSaving(saving: MutableState<Boolean>): Boolean {
    return saving.value
}

private fun setSaving(saving: MutableState<Boolean>, value: Boolean) {
    saving.value = value
}

private fun getFormError(formError: MutableState<String?>): String? {
    return formError.value
}

private fun setFormError(formError: MutableState<String?>, value: String?) {
    formError.value = value
}

private fun getDeleteTarget(deleteTarget: MutableState<JSONObject?>): JSONObject? {
    return deleteTarget.value
}

fun setDeleteTarget(deleteTarget: MutableState<JSONObject?>, value: JSONObject?) {
    deleteTarget.value = value
}

private fun getAdjustTarget(adjustTarget: MutableState<JSONObject?>): JSONObject? {
    return adjustTarget.value
}

fun setAdjustTarget(adjustTarget: MutableState<JSONObject?>, value: JSONObject?) {
    adjustTarget.value = value
}

fun getAdjustType(adjustType: MutableState<String>): String {
    return adjustType.value
}

fun setAdjustType(adjustType: MutableState<String>, value: String) {
    adjustType.value = value
}

private fun getAdjustQty(adjustQty: MutableState<String>): String {
    return adjustQty.value
}

fun setAdjustQty(adjustQty: MutableState<String>, value: String) {
    adjustQty.value = value
}

fun getAdjustRemark(adjustRemark: MutableState<String>): String {
    return adjustRemark.value
}

fun setAdjustRemark(adjustRemark: MutableState<String>, value: String) {
    adjustRemark.value = value
}

private fun getAdjusting(adjusting: MutableState<Boolean>): Boolean {
    return adjusting.value
}

fun setAdjusting(adjusting: MutableState<Boolean>, value: Boolean) {
    adjusting.value = value
}

private fun getAdjustError(adjustError: MutableState<String?>): String? {
    return adjustError.value
}

fun setAdjustError(adjustError: MutableState<String?>, value: String?) {
    adjustError.value = value
}

fun openEditor(editing: MutableState<JSONObject?>, values: MutableState<Map<String, String>>, formError: MutableState<String?>, showEditor: MutableState<Boolean>, row: JSONObject?) {
    setEditing(editing, row)
    setValues(
        values,
        if (row == null) {
            // A new form starts with empty text, the default unit and status "1"; every value is a
            // string because the form edits text.
            mapOf("code" to "", "name" to "", "spec" to "", "unit" to "\u4ef6", "stock" to "", "min_stock" to "", "remark" to "", "status" to "1")
        } else {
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
    // Clears any error left over from an earlier attempt before the editor is shown again.
    setFormError(formError, null)
    setShowEditor(showEditor, true)
}

// Builds the request body from the form values and saves the material in the background.
private fun submit(scope: CoroutineScope, editing: MutableState<JSONObject?>, values: MutableState<Map<String, String>>, saving: MutableState<Boolean>, formError: MutableState<String?>, api: ApiController, context: Context, showEditor: MutableState<Boolean>) {
    val body = JSONObject()
    // The id is added only when an existing row is being edited, so a new material is sent without
    // one.
    getEditing(editing)?.let { body.put("id", it.i("id")) }
    body.put("code", getValues(values)["code"].orEmpty())
    body.put("name", getValues(values)["name"].orEmpty())
    body.put("spec", getValues(values)["spec"].orEmpty())
    // The default unit applies only when the key is absent; a blank unit typed into the form is
    // sent as an empty string.
    body.put("unit", getValues(values)["unit"] ?: "\u4ef6")
    // Empty or unparsable quantities are sent as 0.0; for example, "" or "abc" becomes 0.0 and
    // "12.5" becomes 12.5.
    body.put("stock", getValues(values)["stock"].orEmpty().toDoubleOrNull() ?: 0.0)
    body.put("min_stock", getValues(values)["min_stock"].orEmpty().toDoubleOrNull() ?: 0.0)
    body.put("remark", getValues(values)["remark"].orEmpty())
    // A status that is not an integer falls back to 1, which matches the default for a new form.
    body.put("status", getValues(values)["status"].orEmpty().toIntOrNull() ?: 1)
    setSaving(saving, true)
    setFormError(formError, null)
    scope.launch {
        // runCatching turns an IO failure into a result instead of letting it escape the
        // coroutine, so the saving flag is cleared on both paths.
        val result = runCatching { onIo { Api.saveMaterial(body) } }
        setSaving(saving, false)
        result.onFailure { setFormError(formError, it.readable()) }
        // The editor closes and the list refreshes only on success; on failure the form stays open
        // with the error shown.
        result.onSuccess {
            setShowEditor(showEditor, false)
            api.refresh()
            context.toastShort("\u7269\u6599\u5df2\u4fdd\u5b58")
        }
    }
}
