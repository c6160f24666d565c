/*
 * Dismissing the release dialog is ignored while saving is true, so the dialog stays open until
 * the release request returns.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

private class WorkOrderReleaseDismissAction(
    private val saving: MutableState<Boolean>,
    private val showReleaseDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (!saving.value) showReleaseDialog.value = false
    }
}
