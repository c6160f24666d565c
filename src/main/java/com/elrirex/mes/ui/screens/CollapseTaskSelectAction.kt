/*
 * Closes a task selector by setting its shared expanded flag to false.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

internal class CollapseTaskSelectAction(
    private val expanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        expanded.value = false
    }
}
