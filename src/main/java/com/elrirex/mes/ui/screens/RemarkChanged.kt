/*
 * Wraps the remark state as a String callback, so invoking it replaces the stored remark with the
 * given text unchanged.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

class RemarkChanged(
    private val remarkState: MutableState<String>
) : (String) -> Unit {

    override fun invoke(value: String) {
        setRemark(remarkState, value)
    }
}

internal fun setRemark(state: MutableState<String>, value: String) { state.value = value }
