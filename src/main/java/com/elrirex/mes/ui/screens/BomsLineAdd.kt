/*
 * Appends one blank BOM line whose material_id, quantity and remark all start as empty strings.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class BomsLineAdd(private val itemLines: SnapshotStateList<Map<String, String>>) : () -> Unit {
    override fun invoke() {
        // Each row carries the same three keys from creation, so later edits only replace values.
        itemLines.add(mapOf("material_id" to "", "quantity" to "", "remark" to ""))
    }
}
