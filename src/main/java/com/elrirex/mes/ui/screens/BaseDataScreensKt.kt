package com.elrirex.mes.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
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

private fun getKeyword(state: MutableState<String>): String = state.value

private fun setKeyword(state: MutableState<String>, value: String) { state.value = value }

private fun getPartType(state: MutableState<String>): String = state.value

private fun setPartType(state: MutableState<String>, value: String) { state.value = value }

private fun getShowEditor(state: MutableState<Boolean>): Boolean = state.value

private fun setShowEditor(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getEditing(state: MutableState<JSONObject?>): JSONObject? = state.value

private fun setEditing(state: MutableState<JSONObject?>, value: JSONObject?) { state.value = value }

fun getValues(state: MutableState<Map<String, String>>): Map<String, String> = state.value

fun setValues(state: MutableState<Map<String, String>>, value: Map<String, String>) { state.value = value }

private fun getSaving(state: MutableState<Boolean>): Boolean = state.value

private fun setSaving(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getFormError(state: MutableState<String?>): String? = state.value

private fun setFormError(state: MutableState<String?>, value: String?) { state.value = value }

private fun getDeleteTarget(state: MutableState<JSONObject?>): JSONObject? = state.value

fun setDeleteTarget(state: MutableState<JSONObject?>, value: JSONObject?) { state.value = value }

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
    scope.launch { val result = runCatching { onIo { productSaveAction(body) } }; setSaving(saving, false); result.exceptionOrNull()?.let { setFormError(formError, it.readable()) }
        if (result.isSuccess) { setShowEditor(showEditor, false); api.refresh(); context.toastShort("产品已保存") } }
}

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
