package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Assigning the Compose state makes readers recompose; input is stored as typed.
 */
private class ReportDateChanged(private val reportDate: MutableState<String>) : (String) -> Unit {
    override fun invoke(v: String) {
        reportDate.value = v
    }
}
