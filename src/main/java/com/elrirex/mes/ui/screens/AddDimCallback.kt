/*
 * Appends one blank DimEntry to the shared dims list each time it is invoked.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class AddDimCallback(
    private val dims: SnapshotStateList<DimEntry>,
) : () -> Unit {
    override fun invoke() {
        dims.add(DimEntry())
    }
}
