/*
 * Wraps a plan group's header content in a clickable tinted card inside a lazy list item. Each
 * click hands planOpen, groupKey and the current open flag to ProductionPlanToggle.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.Color
import com.elrirex.mes.ui.components.CardBox
import org.json.JSONObject

@Composable
fun LazyItemScope.ProductionPlanItem(
    groupKey: String,
    open: Boolean,
    planOpen: SnapshotStateMap<String, Boolean>,
    group: List<JSONObject>,
    title: String,
    subtitle: String,
    orderCount: Int,
    totalQty: Double
) {
    // Keying remember on groupKey and open rebuilds the handler whenever the flag changes, so the
    // captured open value stays current.
    CardBox(color = Color(0xFFF2F6FA), onClick = remember(groupKey, open) { ProductionPlanToggle(planOpen, groupKey, open) }) {
        ProductionPlanCardContent(group, open, title, subtitle, orderCount, totalQty)
    }
}
