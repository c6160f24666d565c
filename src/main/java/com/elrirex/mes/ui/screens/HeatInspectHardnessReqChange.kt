/*
 * Callback that overwrites the shared hardness-requirement state with each new string it receives.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

internal class HeatInspectHardnessReqChange(
    private val hardnessReq: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        hardnessReq.value = it
    }
}
