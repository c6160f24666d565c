/*
 * Marks the current group as read by posting an empty JSON body to its mark_read endpoint.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableIntState

import com.elrirex.mes.data.Api

import org.json.JSONObject

internal class GroupReadMarkRequest(
    private val groupId: MutableIntState
) : () -> JSONObject {
    override fun invoke(): JSONObject =
        Api.post("groups/${groupId.intValue}/mark_read", JSONObject())
}
