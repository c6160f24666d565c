package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableIntState
import com.elrirex.mes.data.Api
import org.json.JSONObject

/** Fetches the detail (including members) of the current group. */
internal class GroupDetailFetcher(
    private val groupId: MutableIntState
) : () -> JSONObject {
    /**
     * groupId is read on each call, so the currently selected group is fetched.
     */
    override fun invoke(): JSONObject = Api.get("groups/${groupId.intValue}")
}
