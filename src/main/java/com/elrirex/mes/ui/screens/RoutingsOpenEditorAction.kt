/*
 * Binds one routing row to the editor's shared state, so a click handler can open the editor for
 * that row by calling it without arguments.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class RoutingsOpenEditorAction(
    private val row: JSONObject,
    private val steps: SnapshotStateList<Map<String, String>>,
    private val scope: CoroutineScope,
    private val editing: MutableState<JSONObject?>,
    private val routingName: MutableState<String>,
    private val routingProductId: MutableState<String>,
    private val routingRemark: MutableState<String>,
    private val formError: MutableState<String?>,
    private val showEditor: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The row is passed last, after the state holders, to match openRoutingEditor's parameter
     * order, although it comes first in this constructor.
     */
    override fun invoke() = openRoutingEditor(
        steps, scope, editing, routingName, routingProductId, routingRemark, formError, showEditor, row
    )
}
