/*
 * Passes the task's s("id") value to onChange, then collapses the selector by setting expanded to
 * false.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState
import com.elrirex.mes.data.s
import org.json.JSONObject

internal class TaskSelectAction(
    private val onChange: (String) -> Unit,
    private val task: JSONObject,
    private val expanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // onChange runs before the collapse, so it sees expanded still true.
        onChange(task.s("id"))
        expanded.value = false
    }
}
