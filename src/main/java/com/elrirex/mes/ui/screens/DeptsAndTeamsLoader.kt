package com.elrirex.mes.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.elrirex.mes.data.getObjectList
import com.elrirex.mes.ui.components.onIo
import org.json.JSONObject

// Loads departments and teams one after another; a failed request leaves its list unchanged.
internal suspend fun loadDeptsAndTeams(
    depts: SnapshotStateList<JSONObject>,
    allTeams: SnapshotStateList<JSONObject>,
) {
    // Appends to the existing entries, so calling this again duplicates them.
    runCatching { onIo(LoadDepartments) }
        .onSuccess { depts.addAll(getObjectList(it, "items")) }
    // Runs after the department request finishes, even when that request failed.
    runCatching { onIo(LoadTeams) }
        .onSuccess { allTeams.addAll(getObjectList(it, "items")) }
}
