package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * 打开用户编辑器的回调（open editor），绑定到某一行。
 *
 * @param row 当前行。
 * @param editing 编辑中的用户。
 * @param values 表单字段值。
 * @param formError 表单错误提示。
 * @param showEditor 是否显示编辑器。
 */
internal fun usersEditorAction(
    row: JSONObject,
    editing: MutableState<JSONObject?>,
    values: MutableState<Map<String, String>>,
    formError: MutableState<String?>,
    showEditor: MutableState<Boolean>,
): () -> Unit {
    // Captures this row, so each call reopens the editor for the same row.
    return { openUserEditor(editing, values, formError, showEditor, row) }
}
