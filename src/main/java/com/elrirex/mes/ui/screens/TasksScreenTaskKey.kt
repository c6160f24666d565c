/*
 * Lazy list key per task, e.g. id 42 gives task-42.
 */
package com.elrirex.mes.ui.screens

import com.elrirex.mes.data.i
import org.json.JSONObject

internal object TasksScreenTaskKey : (JSONObject) -> Any {
    override fun invoke(it: JSONObject): Any = "task-${it.i("id")}"
}
