/*
 * Picker callback for a chosen department: it hides the department picker, then calls doLogin with
 * the captured form fields, loading and error holders, the success callback and the chosen
 * department id.
 */
package com.elrirex.mes.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class DeptSelectedLoginAction(private val deptId: Int, private val showDeptPicker: MutableState<Boolean>, private val scope: CoroutineScope, private val username: MutableState<String>, private val password: MutableState<String>, private val error: MutableState<String?>, private val server: MutableState<String>, private val loading: MutableState<Boolean>, private val onLoggedIn: (String) -> Unit, private val deptChoices: MutableState<List<Pair<Int, String>>>) : () -> Unit {
    override fun invoke() {
        showDeptPicker.value = false
        doLogin(scope, username, password, error, server, loading, onLoggedIn, deptChoices, showDeptPicker, deptId)
    }
}
