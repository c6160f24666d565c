/*
 * Writes the chosen BOM status string directly into the shared state holder.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

internal class BomsStatusChanged(private val bomStatus: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        bomStatus.value = it
    }
}
