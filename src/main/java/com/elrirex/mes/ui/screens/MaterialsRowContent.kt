/*
 * Renders the body of one material card inside the caller's Column: a header row with name and
 * spec, a low-stock badge when needed, a line of stock figures, and, for managers only, a row of
 * three action chips. The chips hold no logic of their own. Each gets an action object built from
 * this row and the MutableState holders passed in, so a click writes into state the enclosing
 * screen owns. stock and min come in as ready-made Doubles, while demand_qty is read from the row
 * JSON here.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elrirex.mes.data.Session
import com.elrirex.mes.data.d
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.StatusBadge
import com.elrirex.mes.ui.theme.grayMuted
import com.elrirex.mes.ui.theme.redAlert
import com.elrirex.mes.util.qty
import org.json.JSONObject

// Card content for one material: name and stock figures, plus edit / adjust / delete actions for managers.
internal class MaterialsRowContent(
    private val stock: Double,
    private val min: Double,
    private val row: JSONObject,
    private val editing: MutableState<JSONObject?>,
    private val values: MutableState<Map<String, String>>,
    private val formError: MutableState<String?>,
    private val showEditor: MutableState<Boolean>,
    private val adjustTarget: MutableState<JSONObject?>,
    private val adjustType: MutableState<String>,
    private val adjustQty: MutableState<String>,
    private val adjustRemark: MutableState<String>,
    private val adjustError: MutableState<String?>,
    private val deleteTarget: MutableState<JSONObject?>
) {
    /**
     * Called with the card's ColumnScope, so the rows stack in the card's existing Column.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Running the body with scope as receiver places these children directly in the caller's
        // Column rather than in a new one.
        scope.apply {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the text column the width left after the badge, so a long name
                // wraps instead of pushing the badge out.
                Column(Modifier.weight(1f)) {
                    Text("${row.s("name")} ${row.s("spec")}", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Text("${row.s("code")} · ${row.s("unit")}", fontSize = 11.sp, color = grayMuted)
                }
                // Flag the row once stock has dropped to the safety level
                if (stock <= min) StatusBadge("scrap", "库存不足")
            }
            Spacer(Modifier.height(4.dp))
            // The badge check uses <=, so stock 5 with min 5 already shows it.
            Text("库存 ${qty(stock)} · 安全 ${qty(min)} · 在制需求 ${qty(row.d("demand_qty"))}", fontSize = 11.sp, color = grayMuted)
            // Non-managers get only the text above; the action row is not composed for them at
            // all.
            if (Session.isManager()) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // Each handler is rebuilt on recomposition from the current row and the same
                    // state holders, so it always acts on this card's row.
                    ActionChip("编辑", onClick = MaterialsOpenEditorAction(row, editing, values, formError, showEditor))
                    ActionChip("库存调整", onClick = MaterialsResetAdjustAction(row, adjustTarget, adjustType, adjustQty, adjustRemark, adjustError))
                    // Delete is the only chip given the extra redAlert argument, and the only
                    // action that gets just the row and one state.
                    ActionChip("删除", redAlert, onClick = MaterialsDeleteTargetAction(row, deleteTarget))
                }
            }
        }
    }
}
