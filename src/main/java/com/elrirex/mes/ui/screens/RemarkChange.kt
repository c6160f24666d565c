/*
 * Wraps a String state holder as a (String) -> Unit callback that passes each value to setRemark.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState

internal class RemarkChange(
    private val remark: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        setRemark(remark, value)
    }
}
