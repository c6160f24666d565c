/*
 * Adds the picked name as a new DimEntry unless it is blank or already in dims, then resets the
 * picker state to empty.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class PresetPickerCallback(
    private val dims: SnapshotStateList<DimEntry>,
    private val presetPicker: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(picked: String) {
        presetPicker.value = picked
        if (picked.isNotBlank() && dims.none { it.name == picked }) dims.add(DimEntry(picked))
        presetPicker.value = ""
    }
}
