/*
 * Writes the edited BOM name text directly into the shared state holder.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

internal class BomsNameChanged(private val bomName: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        bomName.value = it
    }
}
