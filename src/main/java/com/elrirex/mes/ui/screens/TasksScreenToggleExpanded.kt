/*
 * Writes !open into expanded[woId]; the flip uses the captured open, not the map's current value.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class TasksScreenToggleExpanded(
    private val expanded: SnapshotStateMap<Int, Boolean>,
    private val woId: Int,
    private val open: Boolean
) : () -> Unit {
    override fun invoke() {
        expanded[woId] = !open
    }
}
