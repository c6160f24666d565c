/*
 * Acts as a click callback that selects a group by writing its key into state shared with the
 * caller.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal class DrawingsEntrySelectAction(
    private val entry: Map.Entry<String, List<JSONObject>>,
    private val currentModel: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        currentModel.value = entry.key
    }
}
