/*
 * Renders one routing row as the body of a card: a weighted text column with the name and a
 * product summary, an optional usage badge, and, for managers only, a row of edit and delete
 * chips. The constructor holds the row's JSON plus state holders owned by the caller, and invoke
 * composes the layout from them. The edit chip passes the row, steps list, coroutine scope and all
 * editor state holders to a RoutingsOpenEditorAction, while the delete chip passes only the row
 * and deleteTargetState to a RoutingsDeleteAction.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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
import com.elrirex.mes.ui.components.StatusBadge
import com.elrirex.mes.ui.theme.grayMuted
import com.elrirex.mes.ui.theme.redAlert

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/**
 * Card content for one routing row: name, product summary, usage badge and,
 * for managers, edit and delete actions.
 */
class RoutingsScreenRowContent(
    private val row: JSONObject,
    private val steps: SnapshotStateList<Map<String, String>>,
    private val scope: CoroutineScope,
    private val editingState: MutableState<JSONObject?>,
    private val routingNameState: MutableState<String>,
    private val routingProductIdState: MutableState<String>,
    private val routingRemarkState: MutableState<String>,
    private val formErrorState: MutableState<String?>,
    private val showEditorState: MutableState<Boolean>,
    private val deleteTargetState: MutableState<JSONObject?>
) {
    /**
     * Must be called from composable code; it reads the row afresh on each recomposition, so
     * changes to the JSON show only when something triggers a recomposition.
     */
    @Composable
    operator fun invoke(
        cardScope: ColumnScope
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight of 1 gives the text column all width the badge leaves, which pushes the
            // badge to the row's right end.
            Column(
                Modifier.weight(1f)
            ) {
                val name = row.s(
                    "name"
                )
                Text(
                    name,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
                val productAndModel = (row.s(
                    "product_name"
                ) + " / ") + row.s(
                    "product_model"
                )
                // For product_name "A", product_model "X1" and step_count 5, the summary reads "A
                // / X1 · 5 道工序".
                val summary = (productAndModel + " · " + row.i(
                    "step_count"
                )) + " 道工序"
                Text(
                    summary,
                    color = grayMuted,
                    fontSize = 11.sp
                )
            }
            // The badge shows only for a positive order_count, so zero or a negative count shows
            // nothing; a count of 3 gives the label "已用 3 单".
            if (row.i("order_count") > 0) {
                val usedLabel = "已用 " + row.i(
                    "order_count"
                )
                StatusBadge(
                    "released",
                    usedLabel + " 单"
                )
            }
        }
        // Session.isManager() is checked on each composition, so the action row follows the
        // session's current role.
        if (Session.isManager()) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The row and the editor state holders are passed as they are, so the action works
                // on the same state the caller owns.
                ActionChip(
                    "编辑",
                    onClick = RoutingsOpenEditorAction(
                        row,
                        steps,
                        scope,
                        editingState,
                        routingNameState,
                        routingProductIdState,
                        routingRemarkState,
                        formErrorState,
                        showEditorState
                    )
                )
                ActionChip(
                    "删除",
                    redAlert,
                    onClick = RoutingsDeleteAction(
                        row,
                        deleteTargetState
                    )
                )
            }
        }
    }

}
