/*
 * Draws one permission card for each list index and toggles that key in the selected role's
 * permission set when clicked. The checked state is worked out again from perms and role on each
 * recomposition.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.CardBox
import org.json.JSONObject

class RolePermissionsItemContent(
    private val items: List<Any?>,
    private val groupPerms: JSONObject,
    private val perms: MutableState<Map<String, Set<String>>>,
    private val role: MutableState<String>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Items are cast to String, so a non-String entry throws ClassCastException.
        val currentKey = items[index] as String
        val name = groupPerms.s(currentKey)
        val set = perms.value[role.value]
        // A role missing from perms counts as unchecked. For example, perms = {admin: {x}} with
        // role viewer gives false for x.
        val currentChecked = set != null && set.contains(currentKey)
        // Keyed on both values, so the remembered handler is rebuilt when the checked state flips
        // and does not keep the old value.
        val handlerFn: () -> Unit = remember(currentChecked, currentKey) {
            RolePermissionsToggle(currentChecked, currentKey, perms, role)
        }
        val cardContent = RolePermissionsCardContent(currentChecked, name, currentKey)
        CardBox(content = cardContent, onClick = handlerFn)
    }
}
