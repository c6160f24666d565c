package com.elrirex.mes.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/** 抽屉里的一个模块；roles 为可见岗位（逗号分隔，仅作说明） */
data class NavItem(val key: String, val label: String, val icon: ImageVector, val roles: String)

@Composable
fun DrawerItem(item: NavItem, selected: Boolean, badge: Int = 0, onClick: () -> Unit) =
    DrawerItem(item.icon, item.label, item.key, selected, badge, onClick)

@Composable
fun DrawerItem(icon: ImageVector, label: String, keyId: String, selected: Boolean, badge: Int = 0, onClick: () -> Unit) {
    NavigationDrawerItem(
        label = { Text(label) },
        selected = selected,
        onClick = onClick,
        modifier = Modifier.padding(horizontal = 8.dp).testTag(keyId),
        icon = { Icon(icon, contentDescription = null) },
        badge = { if (badge > 0) Badge { Text("$badge") } },
    )
}
