/*
 * Writes the edited BOM remark text directly into the shared state holder.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

internal class BomsRemarkChanged(private val bomRemark: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        bomRemark.value = it
    }
}
