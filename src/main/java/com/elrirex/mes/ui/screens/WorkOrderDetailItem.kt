/*
 * Renders one work-order detail entry as a lazy-list item: Content wraps a WorkOrderDetailCard in
 * a CardBox and passes all thirteen constructor values to it unchanged. The caller owns the dialog
 * flags, drawings list, routing ids, saving and reload states, so any change the card makes
 * appears in the caller's state.
 */
package com.elrirex.mes.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.elrirex.mes.ui.components.CardBox
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** 工单详情卡片条目。 */
internal class WorkOrderDetailItem(
    private val order: JSONObject,
    private val scope: CoroutineScope,
    private val context: Context,
    private val id: Int,
    private val loadingDrawings: MutableState<Boolean>,
    private val drawings: SnapshotStateList<JSONObject>,
    private val showDrawingsDialog: MutableState<Boolean>,
    private val releaseRoutingId: MutableState<String>,
    private val showReleaseDialog: MutableState<Boolean>,
    private val saving: MutableState<Boolean>,
    private val reload: MutableState<Int>,
    private val changeRoutingId: MutableState<String>,
    private val showChangeRouting: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        CardBox {
            // A new card is built on each recomposition, and with() makes it the receiver so its
            // Content runs inside the CardBox.
            with(
                WorkOrderDetailCard(
                    order, scope, context, id,
                    loadingDrawings, drawings, showDrawingsDialog, releaseRoutingId,
                    showReleaseDialog, saving, reload, changeRoutingId,
                    showChangeRouting
                )
            ) { Content() }
        }
    }
}
