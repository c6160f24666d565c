package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

// Closes the members view.
internal class HideMembersAction(
  private val showMembers: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    // Repeated calls are harmless, since the flag just stays false.
    showMembers.value = false
  }
}
