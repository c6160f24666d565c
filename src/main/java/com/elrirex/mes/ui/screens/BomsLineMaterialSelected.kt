/*
 * Records a picked material on one BOM line by storing the option's id as that row's material_id.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class BomsLineMaterialSelected(private val itemLines: SnapshotStateList<Map<String, String>>, private val index: Int) : (PickerOption) -> Unit {
    override fun invoke(it: PickerOption) {
        // Map plus a pair builds a new map that keeps the other keys, and writing it back replaces
        // the row in the observable list.
        itemLines[index] = itemLines[index] + ("material_id" to it.id)
    }
}
