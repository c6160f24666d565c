/*
 * Draws one work order group card. It takes a distinct tint when priority is urgent and another
 * tint otherwise. Tapping it toggles the group's entry in the shared expanded map.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.Color
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.CardBox
import org.json.JSONObject

@Composable
internal fun LazyItemScope.TasksScreenTaskGroup(
    header: JSONObject,
    woId: Int,
    open: Boolean,
    expanded: SnapshotStateMap<Int, Boolean>,
    list: List<JSONObject>
) {
    val color = if (header.s("priority") == "urgent") {
        Color(0xFFFFEAEA)
    } else {
        Color(0xFFF2F6FA)
    }
    CardBox(
        color = color,
        onClick = remember(woId, open) { TasksScreenToggleExpanded(expanded, woId, open) },
        content = TasksScreenTaskGroupContent(open, list, header, woId)
    )
}
