package com.elrirex.mes.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class ProductionPlanToggle(
    private val planOpen: SnapshotStateMap<String, Boolean>,
    private val groupKey: String,
    private val open: Boolean
) : () -> Unit {
    override fun invoke() {
        // Writes the opposite of the captured state, so open must match what is currently shown.
        planOpen[groupKey] = !open
    }
}
