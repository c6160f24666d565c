/*
 * Stores the raw text typed into an item's quantity field. Parsing and clamping happen only at
 * submit.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class QtyEditAction(
    private val qtyMap: SnapshotStateMap<Int, String>,
    private val itemId: Int
) : (String) -> Unit {

    override fun invoke(it: String) {
        qtyMap[itemId] = it
    }
}
