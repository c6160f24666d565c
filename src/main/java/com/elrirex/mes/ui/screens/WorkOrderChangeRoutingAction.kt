/*
 * When invoked, copies the order's routing_id, as read by s, into the change-routing field and
 * opens the change-routing dialog.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

import com.elrirex.mes.data.s

import org.json.JSONObject

private class WorkOrderChangeRoutingAction(
    private val order: JSONObject,
    private val changeRoutingId: MutableState<String>,
    private val showChangeRouting: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        changeRoutingId.value = order.s("routing_id")
        showChangeRouting.value = true
    }
}
