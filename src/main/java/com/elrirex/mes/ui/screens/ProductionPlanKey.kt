/*
 * Maps a plan object to the string "plan-" followed by its id field.
 */
package com.elrirex.mes.ui.screens

import com.elrirex.mes.data.i
import org.json.JSONObject

object ProductionPlanKey : (JSONObject) -> Any {
    override fun invoke(it: JSONObject): Any = "plan-" + it.i("id")
}
