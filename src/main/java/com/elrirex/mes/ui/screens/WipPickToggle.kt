package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

// Adds or removes one carry-over id from the picked set when its checkbox changes.
internal class WipPickToggle(
    private val cid: Int,
    private val wipPicked: MutableState<Set<Int>>,
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        val picked = wipPicked.value
        // Assigning a new set, rather than mutating the old one, is what makes the state change
        // observable.
        wipPicked.value = if (on) picked + cid else picked - cid
    }
}
