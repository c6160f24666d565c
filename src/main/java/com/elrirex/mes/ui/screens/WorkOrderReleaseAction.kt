/*
 * Copies the order's routing_id into the release field and opens the release dialog.
 * releaseWorkOrder later parses that field and posts it.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

import com.elrirex.mes.data.s

import org.json.JSONObject

private class WorkOrderReleaseAction(
    private val order: JSONObject,
    private val releaseRoutingId: MutableState<String>,
    private val showReleaseDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        releaseRoutingId.value = order.s("routing_id")
        showReleaseDialog.value = true
    }
}
