package com.elrirex.mes.ui.screens

internal class OrderImportRoutingChangeAction(
    private val routingIdState: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
    /**
     * Stores whatever value the select field passes, unchanged.
     */
    override fun invoke(it: String) { routingIdState.value = it }
}
