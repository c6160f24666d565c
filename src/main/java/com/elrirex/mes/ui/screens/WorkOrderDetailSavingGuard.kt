/*
 * Sets showChangeRouting to false only when saving is false, so the call is ignored while saving.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

private class WorkOrderDetailSavingGuard(
    private val saving: MutableState<Boolean>,
    private val showChangeRouting: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (!saving.value) {
            showChangeRouting.value = false
        }
    }
}
