package com.elrirex.mes.ui

import kotlinx.coroutines.CoroutineScope

internal class DeptSelectedLoginAction(private val deptId: Int, private val showDeptPicker: androidx.compose.runtime.MutableState<Boolean>, private val scope: CoroutineScope, private val username: androidx.compose.runtime.MutableState<String>, private val password: androidx.compose.runtime.MutableState<String>, private val error: androidx.compose.runtime.MutableState<String?>, private val server: androidx.compose.runtime.MutableState<String>, private val loading: androidx.compose.runtime.MutableState<Boolean>, private val onLoggedIn: (String) -> Unit, private val deptChoices: androidx.compose.runtime.MutableState<List<Pair<Int, String>>>) : () -> Unit {
    override fun invoke() {
        // The picker is hidden before doLogin runs, so whatever doLogin sets later takes
        // precedence.
        showDeptPicker.value = false
        // Repeats the login with the department id the user chose.
        doLogin(scope, username, password, error, server, loading, onLoggedIn, deptChoices, showDeptPicker, deptId)
    }
}
