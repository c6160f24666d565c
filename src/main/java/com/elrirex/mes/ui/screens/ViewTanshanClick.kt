/*
 * Click handler that puts its report object into viewTanshan, replacing any report shown before.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ViewTanshanClick(private val report: JSONObject, private val viewTanshan: MutableState<JSONObject?>) : () -> Unit {
    override fun invoke() {
        viewTanshan.value = report
    }
}
