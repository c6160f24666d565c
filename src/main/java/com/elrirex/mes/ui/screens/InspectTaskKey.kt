/*
 * Builds a lazy-list item key string: inspect-task- plus the task's i("id") value.
 */
package com.elrirex.mes.ui.screens

import com.elrirex.mes.data.i
import org.json.JSONObject

internal object InspectTaskKey : (JSONObject) -> Any {
    override fun invoke(task: JSONObject): Any {
        return "inspect-task-${task.i("id")}"
    }
}
