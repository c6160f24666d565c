/*
 * Removes the BOM line at the captured index from the observable list.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class BomsLineRemove(private val itemLines: SnapshotStateList<Map<String, String>>, private val index: Int) : () -> Unit {
    override fun invoke() {
        // Rows after index move down one position, so any index captured for them earlier now
        // points one row further on.
        itemLines.removeAt(index)
    }
}
