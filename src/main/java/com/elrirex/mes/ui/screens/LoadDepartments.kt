/*
 * A no-argument loader that fetches the departments resource through Api.get as JSON.
 */
package com.elrirex.mes.ui.screens

import com.elrirex.mes.data.Api
import org.json.JSONObject

internal object LoadDepartments : () -> JSONObject {
    override fun invoke(): JSONObject = Api.get("departments")
}
