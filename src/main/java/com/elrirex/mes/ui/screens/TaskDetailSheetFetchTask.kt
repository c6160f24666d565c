/*
 * Fetches one task as JSON with Api.get on the path tasks/{taskId}.
 */
package com.elrirex.mes.ui.screens

import com.elrirex.mes.data.Api
import org.json.JSONObject

internal class TaskDetailSheetFetchTask(private val taskId: Int) : () -> JSONObject {
    override fun invoke(): JSONObject = Api.get("tasks/$taskId")
}
