/*
 * Posts a confirmation for one notification row, then bumps a shared counter. ForRow captures the
 * row, a coroutine scope and a MutableIntState. Invoking it builds a body holding only the row's
 * id and launches the post on the IO helper. It then increments the counter.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.runtime.MutableIntState
import com.elrirex.mes.data.Api
import com.elrirex.mes.data.i
import com.elrirex.mes.ui.components.onIo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

fun interface ConfirmNotificationAction : () -> Unit {

    class ForRow(

        private val row: JSONObject,
        private val scope: CoroutineScope,
        private val tick: MutableIntState
    ) : ConfirmNotificationAction {

        override fun invoke() {

            val body = JSONObject().put(
                "id",
                row.i("id")
            )

            scope.launch {
                // Any exception from the post is caught and dropped, so the launched coroutine
                // never fails because of it.
                runCatching {
                    onIo {
                        Api.post(
                            "notifications/confirm",
                            body
                        )
                    }
                }
                // Bumped whether or not the request succeeded
                tick.intValue =
                    tick.intValue + 1
            }
        }
    }
}
