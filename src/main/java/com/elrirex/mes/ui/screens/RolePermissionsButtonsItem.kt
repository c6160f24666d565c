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
 * One lazy-list row holding Save and Cancel buttons side by side, with the current error message
 * shown beneath them.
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
        val savingState = saving
        val coroutineScope = scope
        val errorState = error
        val permsState = perms
        val appContext = context
        val apiController = api
        val readyState = ready
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Both buttons are disabled while savingState is true, so neither action can start
            // again during a save already in flight.
            Button(
                onClick = RolePermissionsSaveAction(coroutineScope, savingState, errorState, permsState, appContext, apiController, readyState),
                modifier = Modifier.weight(1f),
                enabled = !savingState.value,
                content = RolePermissionsSaveLabel(savingState)
            )
            // Cancel is not given permsState, unlike Save.
            OutlinedButton(
                onClick = RolePermissionsCancelAction(coroutineScope, savingState, errorState, appContext, apiController, readyState),
                modifier = Modifier.weight(1f),
                enabled = !savingState.value,
                content = rolePermissionsCancelLabel
            )
        }
        // The error line appears only while errorState holds a message. Null hides it.
        if (errorState.value != null) {
            Text(
                text = errorState.value ?: "",
                color = redAlert,
                fontSize = 12.sp
            )
        }
    }
}
