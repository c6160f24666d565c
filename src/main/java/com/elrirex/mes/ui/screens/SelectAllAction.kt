/*
 * Toggles selection of every sendable item. When selecting, it fills each item's quantity field
 * with its remaining amount, computed as quantity minus heat_qty.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.elrirex.mes.data.d
import com.elrirex.mes.data.i
import com.elrirex.mes.util.qty
import org.json.JSONObject

internal class SelectAllAction(
    private val selected: SnapshotStateList<Int>,
    private val sendable: List<JSONObject>,
    private val qtyMap: SnapshotStateMap<Int, String>
) : () -> Unit {

    // Clears the selection when everything is selected, otherwise selects all with their remaining quantities
    override fun invoke() {
        // Only the sizes are compared, so any selection with the same count as sendable counts as
        // everything selected.
        if (selected.size == sendable.size) {
            selected.clear()
        } else {
            selected.clear()
            sendable.forEach { item ->
                val itemId = item.i("id")
                selected.add(itemId)
                // Overwrites quantities the user already typed for these items.
                qtyMap[itemId] = qty(
                    item.d("quantity") - item.d("heat_qty")
                )
            }
        }
    }
}
