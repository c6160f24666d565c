/*
 * Callback that only hides the department picker by clearing its shared flag.
 */
package com.elrirex.mes.ui

import androidx.compose.runtime.MutableState

internal class DismissDeptPickerAction(private val showDeptPicker: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showDeptPicker.value = false
    }
}
