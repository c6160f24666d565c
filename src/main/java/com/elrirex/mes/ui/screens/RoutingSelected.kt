package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

/** 记录所选的工艺路线 id。 */
internal class RoutingSelected(private val releaseRoutingId: MutableState<String>) : (String) -> Unit {
    /**
     * Overwrites any earlier choice with the latest id.
     */
    override fun invoke(it: String) {
        releaseRoutingId.value = it
    }
}
