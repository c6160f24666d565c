package com.elrirex.mes.ui

class DeptSwitchOpenAction : () -> Unit {
    constructor(
        deptOptions: androidx.compose.runtime.MutableState<List<Pair<Int, String>>>,
        showDeptSwitch: androidx.compose.runtime.MutableState<Boolean>,
    ) {
        this.deptOptions = deptOptions
        this.showDeptSwitch = showDeptSwitch
    }

    private val deptOptions: androidx.compose.runtime.MutableState<List<Pair<Int, String>>>
    private val showDeptSwitch: androidx.compose.runtime.MutableState<Boolean>

    override fun invoke() {
        // The state holders themselves are passed, not their values, so openDeptSwitch can write
        // to both.
        openDeptSwitch(deptOptions, showDeptSwitch)
    }
}
