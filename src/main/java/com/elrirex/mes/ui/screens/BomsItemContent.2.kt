package com.elrirex.mes.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.elrirex.mes.ui.components.CardBox
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

private class BomsItemContent(
    private val items: List<JSONObject>,
    private val itemLines: SnapshotStateList<Map<String, String>>,
    private val scope: CoroutineScope,
    private val editing: MutableState<JSONObject?>,
    private val bomName: MutableState<String>,
    private val bomsProductId: MutableState<String>,
    private val bomStatus: MutableState<String>,
    private val bomRemark: MutableState<String>,
    private val formError: MutableState<String?>,
    private val showEditor: MutableState<Boolean>,
    private val deleteTarget: MutableState<JSONObject?>
) {
    /**
     * Draws the row at index inside a CardBox, so index must be a valid position in items.
     */
    val itemContent: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val row = items[index]
        CardBox {
            // Every row gets the same state objects, so all cards share one editor form, one line
            // list and one delete target.
            BomsRowContent(row, itemLines, scope, editing, bomName, bomsProductId, bomStatus, bomRemark, formError, showEditor, deleteTarget)
        }
    }
}
