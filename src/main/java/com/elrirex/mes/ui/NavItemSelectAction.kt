/*
 * Handles selecting a navigation item: it reports the item's key, bumps contentKey, then closes
 * the drawer in a coroutine.
 */
package com.elrirex.mes.ui

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class NavItemSelectAction(
    private val onSelectModule: (String) -> Unit,
    private val item: NavItem,
    private val scope: CoroutineScope,
    private val contentKey: MutableState<Int>,
    private val drawerState: DrawerState,
) : () -> Unit {
    override fun invoke() {
        onSelectModule(item.key)
        // Always changes the value, even when the same item is picked again; for example, 3
        // becomes 4.
        contentKey.value = contentKey.value + 1
        // Launched because close is a suspending call.
        scope.launch { drawerState.close() }
    }
}
