/*
 * Draws the two equal-width buttons of the order import list. One hands the file launcher to
 * pickOrderImportFile, and the other clears the import states through OrderImportResetAction.
 */
package com.elrirex.mes.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Implements the composable item-content function type, so an instance can be passed straight to a
 * lazy list item.
 */
internal class OrderImportButtonsItem(
    private val fileLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val textState: MutableState<String>,
    private val previewState: MutableState<List<JSONObject>>,
    private val problemsState: MutableState<List<String>>,
    private val errorState: MutableState<String?>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // Both buttons use weight 1f, so they split the row width equally after the 8 dp gap.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = { pickOrderImportFile(fileLauncher) },
                modifier = Modifier.weight(1f)) { orderImportFileButtonLabel() }
            // remember has no keys, so the reset action keeps the four state objects seen on first
            // composition, and callers must keep passing the same instances.
            OutlinedButton(
                onClick = remember { OrderImportResetAction(textState, previewState, problemsState, errorState) },
                modifier = Modifier.weight(1f)
            ) { orderImportResetButtonLabel() }
        }
    }
}
