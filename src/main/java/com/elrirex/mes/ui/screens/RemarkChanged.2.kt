package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Overwrites the remark with each edit; no trimming or length check.
 */
private class RemarkChanged(private val remark: MutableState<String>) : (String) -> Unit {
    override fun invoke(v: String) {
        remark.value = v
    }
}
