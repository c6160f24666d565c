package com.elrirex.mes.ui

/**
 * Closes the department picker without logging in; any other login state is left as is.
 */
internal class DismissDeptPickerAction(private val showDeptPicker: androidx.compose.runtime.MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showDeptPicker.value = false
    }
}
