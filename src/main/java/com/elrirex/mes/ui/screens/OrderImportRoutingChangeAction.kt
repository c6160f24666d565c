/*
 * Stores the routing id picked in the select field into the shared routing state.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

internal class OrderImportRoutingChangeAction(
    private val routingIdState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) { routingIdState.value = it }
}
