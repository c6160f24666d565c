/*
 * Loads notifications from the API. Each call reads the status filter state afresh and sends its
 * current value as the status parameter, so later changes apply to the next fetch.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableState
import com.elrirex.mes.data.Api
import org.json.JSONObject

fun interface NotificationsFetch : () -> JSONObject {

    class ForStatus(

        private val statusFilter: MutableState<String>
    ) : NotificationsFetch {

        override fun invoke(): JSONObject {
            return Api.get(
                "notifications",
                mapOf(
                    "status" to statusFilter.value,
                )
            )
        }

    }
}
