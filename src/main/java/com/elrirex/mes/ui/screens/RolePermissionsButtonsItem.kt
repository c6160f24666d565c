/*
 * Renders the save and cancel buttons for role permissions inside a lazy list item, with an
 * optional error line below them. Both click handlers are built from the state holders, scope and
 * api passed to the constructor. They get the same saving, error and ready holders that this
 * composable reads to enable the buttons and show the error.
 */
package com.elrirex.mes.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elrirex.mes.ui.components.ApiController
import com.elrirex.mes.ui.theme.redAlert
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own. Every field is shared state or a dependency that is passed on to the
 * save action.
 */
class RolePermissionsButtonsItem(
    private val saving: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val error: MutableState<String?>,
    private val perms: MutableState<Map<String, Set<String>>>,
    private val context: Context,
    private val api: ApiController,
    private val ready: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Each button has a weight of 1f, so the two buttons split the row width equally after the
        // 8dp gap.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Both buttons are disabled while saving is true, so neither action can start
            // again during a save already in flight.
            Button(
                onClick = RolePermissionsSaveAction(scope, saving, error, perms, context, api, ready),
                modifier = Modifier.weight(1f),
                enabled = !saving.value,
                content = RolePermissionsSaveLabel(saving)
            )
            // Cancel is not given perms, unlike Save.
            OutlinedButton(
                onClick = RolePermissionsCancelAction(scope, saving, error, context, api, ready),
                modifier = Modifier.weight(1f),
                enabled = !saving.value,
                content = rolePermissionsCancelLabel
            )
        }
        // The error line appears only while error holds a message. Null hides it.
        if (error.value != null) {
            // The empty-string fallback only satisfies the String type, because this branch runs
            // only when error is non-null.
            Text(
                text = error.value ?: "",
                color = redAlert,
                fontSize = 12.sp
            )
        }
    }
}
