/*
 * Stores the raw quantity text of the line at index, with no parsing or validation.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class BomsLineQuantityChanged(private val itemLines: SnapshotStateList<Map<String, String>>, private val index: Int) : (String) -> Unit {
    override fun invoke(it: String) {
        // The index is fixed at construction, so if the list has shrunk below it this write
        // throws.
        itemLines[index] = itemLines[index] + ("quantity" to it)
    }
}
