/*
 * Handles a row checkbox. Checking adds the item once and fills a blank quantity field with its
 * remaining amount. Unchecking only removes it from the selection, so any typed quantity is kept.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.elrirex.mes.util.qty

internal class ItemToggleAction(
    private val selected: SnapshotStateList<Int>,
    private val itemId: Int,
    private val qtyMap: SnapshotStateMap<Int, String>,
    private val remain: Double
) : (Boolean) -> Unit {

    override fun invoke(on: Boolean) {
        if (on) {
            if (!selected.contains(itemId)) selected.add(itemId)
            if (qtyMap[itemId].orEmpty().isBlank()) qtyMap[itemId] = qty(remain)
        } else {
            selected.remove(itemId)
        }
    }
}
