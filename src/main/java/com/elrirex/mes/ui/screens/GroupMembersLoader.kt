/*
 * Fetches the current group's detail through the IO helper, then replaces the shared member list
 * and makes the member view visible.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.elrirex.mes.data.getObjectList
import com.elrirex.mes.ui.components.onIo
import org.json.JSONObject

/** Loads a group's members into the UI state; swallows errors. */
internal class GroupMembersLoader(
    private val groupId: MutableIntState,
    private val groupMembers: SnapshotStateList<JSONObject>,
    private val showMembers: MutableState<Boolean>
) {
    suspend fun load() {
        // Any failure skips the whole update, so the previous members and visibility stay as they
        // were.
        runCatching { onIo(GroupDetailFetcher(groupId)) }.onSuccess { d ->
            groupMembers.clear()
            groupMembers.addAll(d.getObjectList("members"))
            // Set only after the list has been filled.
            showMembers.value = true
        }
    }
}
