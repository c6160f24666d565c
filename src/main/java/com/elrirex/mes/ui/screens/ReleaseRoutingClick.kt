/*
 * Click handler that confirms a routing release: it sets the saving flag, then launches
 * ReleaseRoutingCoroutine on the given scope with the selected routing id, id, context, dialog
 * flag and reload state.
 */
package com.elrirex.mes.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 生产下发确认：标记为保存中，并启动下发协程。 */
internal class ReleaseRoutingClick(
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val releaseRoutingId: MutableState<String>,
    private val id: Int,
    private val context: Context,
    private val showReleaseDialog: MutableState<Boolean>,
    private val reload: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        // Saving turns true before the launch, and the same state is passed into the coroutine.
        saving.value = true
        scope.launch(block = ReleaseRoutingCoroutine(releaseRoutingId, id, saving, context, showReleaseDialog, reload))
    }
}
