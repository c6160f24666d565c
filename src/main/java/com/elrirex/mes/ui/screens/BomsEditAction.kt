/*
 * Wraps one BOM row and the editor's shared states in a no-argument callable, so a click handler
 * can open the editor for that row. Invoking it passes every captured state to openBomEditor
 * unchanged, with the row last.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class BomsEditAction(private val row: JSONObject, private val itemLines: SnapshotStateList<Map<String, String>>, private val scope: CoroutineScope, private val editing: MutableState<JSONObject?>, private val bomName: MutableState<String>, private val bomsProductId: MutableState<String>, private val bomStatus: MutableState<String>, private val bomRemark: MutableState<String>, private val formError: MutableState<String?>, private val showEditor: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // The argument order must match openBomEditor's parameters: the item list, scope and form
        // states first, then the row.
        openBomEditor(itemLines, scope, editing, bomName, bomsProductId, bomStatus, bomRemark, formError, showEditor, row)
    }
}
