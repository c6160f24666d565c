/*
 * Stores the remark text of the line at index by replacing that row with an updated copy.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class BomsLineRemarkChanged(private val itemLines: SnapshotStateList<Map<String, String>>, private val index: Int) : (String) -> Unit {
    override fun invoke(it: String) {
        // Only the remark key changes; material_id and quantity are carried over from the old row.
        itemLines[index] = itemLines[index] + ("remark" to it)
    }
}
