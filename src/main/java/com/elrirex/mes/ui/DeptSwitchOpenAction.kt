/*
 * Wraps openDeptSwitch as a no-argument callback, passing along the department options and switch
 * visibility state it was built with.
 */
package com.elrirex.mes.ui

import androidx.compose.runtime.MutableState

class DeptSwitchOpenAction(
    private val deptOptions: MutableState<List<Pair<Int, String>>>,
    private val showDeptSwitch: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        openDeptSwitch(deptOptions, showDeptSwitch)
    }
}
