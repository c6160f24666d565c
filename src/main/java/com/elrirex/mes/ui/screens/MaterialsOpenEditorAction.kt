/*
 * Callback that, when invoked, hands its captured row and four shared editor states to
 * openMaterialsEditor; every call forwards the same row and state objects.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class MaterialsOpenEditorAction(
    private val row: JSONObject,
    private val editing: MutableState<JSONObject?>,
    private val values: MutableState<Map<String, String>>,
    private val formError: MutableState<String?>,
    private val showEditor: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        openMaterialsEditor(editing, values, formError, showEditor, row)
    }
}
