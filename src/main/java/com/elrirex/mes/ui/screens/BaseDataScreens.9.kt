package com.elrirex.mes.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.elrirex.mes.data.Api
import com.elrirex.mes.data.a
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
import org.json.JSONArray
import org.json.JSONObject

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

private fun openEditorLoader(row: JSONObject) = Api.get("/api/md/boms/${row.i("id")}")

private fun submitBomLoader(body: JSONObject) = Api.post("/api/md/boms", body)

private fun openBomEditor(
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
