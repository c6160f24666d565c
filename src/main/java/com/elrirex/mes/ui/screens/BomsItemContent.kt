/*
 * Renders BOM rows as cards for a lazy list. BomsItemContent exposes an index-based item lambda
 * that looks up the row and draws BomsRowContent inside a CardBox. The shared editor and delete
 * states pass unchanged from the list holder to the row content and then into the edit and delete
 * actions, so a click in one card writes into state the whole screen shares. Nothing is remembered
 * locally, and each recomposition rebuilds the row content and actions from the current row.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elrirex.mes.data.Session
import com.elrirex.mes.data.i
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.CardBox
import com.elrirex.mes.ui.components.StatusBadge
import com.elrirex.mes.ui.theme.grayMuted
import com.elrirex.mes.ui.theme.redAlert
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Card content for one BOM row: name, product/model summary, status badge and the manager-only edit/delete actions
internal class BomsRowContent(private val row: JSONObject, private val itemLines: SnapshotStateList<Map<String, String>>, private val scope: CoroutineScope, private val editing: MutableState<JSONObject?>, private val bomName: MutableState<String>, private val bomsProductId: MutableState<String>, private val bomStatus: MutableState<String>, private val bomRemark: MutableState<String>, private val formError: MutableState<String?>, private val showEditor: MutableState<Boolean>, private val deleteTarget: MutableState<JSONObject?>) {
    /**
     * Composable invoke, so the caller builds an instance and calls it with () inside a composable
     * scope.
     */
    @Composable
    operator fun invoke() {
        Row(modifier = Modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // A weight of 1f lets the text column take all remaining width, which pushes the
            // status badge to the row's end.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(text = row.s("name"), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // Concatenates the product name, model and item count with fixed separators. For
                // example, product "P", model "M" and an item_count of 3 give "P / M", then a
                // separator, then "3" and a fixed label.
                Text(text = row.s("product_name") + " / " + row.s("model") + " \u00b7 " + row.i("item_count") + " \u884c\u7269\u6599", color = grayMuted, fontSize = 11.sp)
            }
            // Only a status of exactly 1 gets the "released" badge style and its label; any other
            // value gets "cancelled".
            StatusBadge(if (row.i("status") == 1) "released" else "cancelled", if (row.i("status") == 1) "\u542f\u7528" else "\u505c\u7528")
        }
        // The edit and delete chips appear only for managers, so other users see just the summary
        // and badge.
        if (Session.isManager()) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // A new action object is created on each recomposition, capturing this card's row.
                ActionChip("\u7f16\u8f91", onClick = BomsEditAction(row, itemLines, scope, editing, bomName, bomsProductId, bomStatus, bomRemark, formError, showEditor))
                // The delete chip only records the row as the delete target and removes nothing
                // itself.
                ActionChip("\u5220\u9664", redAlert, onClick = BomsDeleteAction(row, deleteTarget))
            }
        }
    }
}

/**
 * Holds the row list and shared states so that itemContent can be handed to a lazy list as its
 * per-index content.
 */
internal class BomsItemContent(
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
     * The index is used directly on items, so it must lie in 0 until items.size or the lookup
     * throws.
     */
    val itemContent: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val row = items[index]
        CardBox {
            // The trailing () invokes the freshly built row content inside the card.
            BomsRowContent(row, itemLines, scope, editing, bomName, bomsProductId, bomStatus, bomRemark, formError, showEditor, deleteTarget)()
        }
    }
}
