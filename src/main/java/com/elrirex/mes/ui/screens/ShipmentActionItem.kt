/*
 * Renders an operations section for a shipment whose cancel chip only sets the caller-owned
 * showCancel state, leaving the caller to act on it.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.SectionTitle
import com.elrirex.mes.ui.theme.redAlert
import org.json.JSONObject

@Composable
internal fun LazyItemScope.ShipmentActionItem(ship: JSONObject, showCancel: MutableState<Boolean>) {
    // A cancelled shipment shows no operations section at all.
    if (ship.s("status") == "cancelled") return

    SectionTitle("操作")
    ActionChip("取消发货", redAlert) { showCancel.value = true }
}
