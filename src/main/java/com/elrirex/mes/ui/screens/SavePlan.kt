/*
 * Saves a production plan's edited start, end and status, then updates the editing screen's state
 * from the outcome. savePlan runs the request from planRequest through withContextIo, clears the
 * saving flag whatever happens, writes a readable message on failure, and on success refreshes the
 * ApiController, closes the editor and shows a short toast.
 */
package com.elrirex.mes.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.elrirex.mes.data.Api
import com.elrirex.mes.data.i
import com.elrirex.mes.ui.components.ApiController
import com.elrirex.mes.ui.components.readable
import com.elrirex.mes.ui.components.toastShort
import org.json.JSONObject

suspend fun savePlan(
    editPlan: JSONObject,
    planStart: MutableState<String>,
    planEnd: MutableState<String>,
    planStatus: MutableState<String>,
    saving: MutableState<Boolean>,
    formError: MutableState<String?>,
    api: ApiController,
    context: Context,
    editing: MutableState<JSONObject?>
) {
    val result = withContextIo(planRequest(editPlan, planStart, planEnd, planStatus))
    // Saving is cleared before the outcome is checked, so the flag drops on failure as well as
    // success.
    setPlanSaving(saving, false)
    // formError is written only on failure; a success leaves any earlier message untouched.
    result.exceptionOrNull()?.let { setPlanFormError(formError, readable(it)) }
    if (result.isSuccess) {
        api.refresh()
        // Setting editing to null after the refresh ends the edit of this plan.
        setPlanEditing(editing, null)
        toastShort(context, "生产计划已更新")
    }
}

/** The request reads the three fields when it runs, so the last edits are sent. */
private fun planRequest(
    editPlan: JSONObject,
    planStart: MutableState<String>,
    planEnd: MutableState<String>,
    planStatus: MutableState<String>
): () -> JSONObject = {
    Api.post(
        "plans",
        JSONObject().put("id", editPlan.i("id"))
            .put("plan_start", planStart.value)
            .put("plan_end", planEnd.value)
            .put("status", planStatus.value)
    )
}

private fun setPlanSaving(saving: MutableState<Boolean>, value: Boolean) { saving.value = value }
private fun setPlanFormError(formError: MutableState<String?>, value: String) { formError.value = value }
private fun setPlanEditing(editing: MutableState<JSONObject?>, value: JSONObject?) { editing.value = value }
