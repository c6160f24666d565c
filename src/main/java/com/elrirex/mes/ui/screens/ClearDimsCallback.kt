/*
 * Removes every entry from the shared dims list when invoked, leaving it empty.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ClearDimsCallback(
    private val dims: SnapshotStateList<DimEntry>,
) : () -> Unit {
    override fun invoke() {
        dims.clear()
    }
}
