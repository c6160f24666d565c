/*
 * Renders one notification as a card in a lazy list and wires up its click. ForItems reads the row
 * at the given index and derives a status. It also works out whether the row refers to a task or a
 * purchase order, and picks the card color from the status. Clicking an unconfirmed row first
 * posts a confirmation, bumps the shared tick and then opens the target. Other rows open their
 * target directly. The derived values and the coroutine scope go to NotificationCardContent for
 * the card body.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.elrirex.mes.data.Api
import com.elrirex.mes.data.i
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.onIo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

fun interface NotificationItemContent {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    )

    class ForItems(

        private val items: List<Any?>,
        private val scope: CoroutineScope,
        private val onOpenInspect: (Int) -> Unit,
        private val onOpenTask: (Int) -> Unit,
        private val onOpenPurchaseOrder: (Int) -> Unit,
        private val tick: MutableIntState
    ) : NotificationItemContent {
        @Composable
        override fun invoke(
            scope: LazyItemScope,
            index: Int
        ) {

            // Every item must be a JSONObject; any other entry throws a ClassCastException here,
            // and the index must lie within items.
            val row = items[index] as JSONObject

            // A blank status falls back to the read flag
            val status =
                row.s("status")
                    .takeIf { it.isNotBlank() }
                    ?: if (
                        row.i("is_read") == 1
                    ) {
                        "confirmed"
                    } else {
                        "unconfirmed"
                    }

            val refType =
                row.s("ref_type")

            val refId =
                row.i("ref_id")

            // A reference counts only with a positive id. For example, ref_type "task" with ref_id
            // 0 sets neither flag, so the card is not clickable, even while unconfirmed.
            val isTaskRef =
                refType == "task" &&
                        refId > 0

            val isPoRef =
                refType == "purchase_order" &&
                        refId > 0

            val canOpenTarget =
                isTaskRef || isPoRef

            val cardModifier =
                Modifier

                    .fillMaxWidth()

                    .padding(bottom = 8.dp)

                    .clickable(
                        enabled = canOpenTarget
                    ) {

                        when {

                            // Unconfirmed rows reach this branch only when they have a target,
                            // since the click is disabled otherwise. Example: an unconfirmed row
                            // with ref_type "task" and ref_id 42 posts the confirmation, bumps
                            // tick, then calls onOpenInspect(42). The same row, once confirmed,
                            // calls onOpenTask(42) instead.
                            status == "unconfirmed" -> {

                                val body =
                                    JSONObject()

                                        .put(
                                            "id",
                                            row.i("id")
                                        )

                                // Inside this lambda, scope names the LazyItemScope parameter, so
                                // this.scope is needed to reach the class's CoroutineScope.
                                this.scope.launch {

                                    // A failed post is swallowed, so the tick bump and the
                                    // navigation below still run.
                                    runCatching {

                                        onIo {

                                            Api.post(
                                                "notifications/confirm",
                                                body
                                            )
                                        }
                                    }

                                    // Runs only after the post has finished or failed, and before
                                    // navigation.
                                    tick.intValue =
                                        tick.intValue + 1

                                    // At most one of the two flags can hold, since refType matches
                                    // only one string.
                                    if (isTaskRef) {

                                        onOpenInspect(
                                            refId
                                        )
                                    }

                                    if (isPoRef) {

                                        onOpenPurchaseOrder(
                                            refId
                                        )
                                    }
                                }
                            }

                            isTaskRef -> {

                                onOpenTask(
                                    refId
                                )
                            }

                            isPoRef -> {

                                onOpenPurchaseOrder(
                                    refId
                                )
                            }
                        }
                    }

            // Unconfirmed and done rows each get their own container color; any other status,
            // including confirmed, shows white.
            val cardColor =
                when {

                    status == "unconfirmed" ->
                        Color(0xFFFFF8E1)

                    status == "done" ->
                        Color(0xFFF6F8F6)

                    else ->
                        Color.White
                }

            Card(

                modifier = cardModifier,

                colors = CardDefaults.cardColors(
                    containerColor = cardColor
                ),

                elevation = CardDefaults.cardElevation(
                    defaultElevation = 1.dp
                )

            ) {

                // Gets the class's coroutine scope through the labeled this, not the item scope.
                NotificationCardContent(

                    row = row,
                    status = status,
                    clickable = canOpenTarget,
                    isPoRef = isPoRef,
                    scope = this@ForItems.scope,
                    tick = tick
                )
            }
        }

    }

}
