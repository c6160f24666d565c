/*
 * Immutable request snapshot that starts in loading, with no error and an empty JSON body.
 */
package com.elrirex.mes.ui.components

import org.json.JSONObject

data class ApiState(
    val loading: Boolean = true,
    val error: String? = null,
    val data: JSONObject = JSONObject(),
)
