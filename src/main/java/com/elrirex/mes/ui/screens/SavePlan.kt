package com.elrirex.mes.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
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
    formError: MutableState<String>,
    api: ApiController,
    context: Context,
    editing: MutableState<JSONObject?>
) {
    // The request runs through withContextIo, and a thrown error comes back in the Result instead
    // of propagating.
    val result = withContextIo(planRequest(editPlan, planStart, planEnd, planStatus))
    // Cleared before the outcome is checked, so the saving flag resets on both success and
    // failure.
    setPlanSaving(saving, false)
    result.exceptionOrNull()?.let { setPlanFormError(formError, readable(it)) }
    // Refresh and closing the editor happen only on success; a failure just sets the form error.
    if (result.isSuccess) {
        api.refresh()
        setPlanEditing(editing, null)
        toastShort(context, "生产计划已更新")
    }
}
