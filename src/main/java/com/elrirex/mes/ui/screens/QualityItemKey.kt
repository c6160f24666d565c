/*
 * Builds one lazy-list key per quality record by prefixing "qc-" to its id field.
 */
package com.elrirex.mes.ui.screens

import com.elrirex.mes.data.i

import org.json.JSONObject

internal object QualityItemKey : (JSONObject) -> String {
    override fun invoke(it: JSONObject): String {
        return "qc-${it.i("id")}"
    }
}
