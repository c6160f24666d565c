/*
 * Draws the navigation drawer's body inside a caller's Column: a green header built from Session
 * fields, then a scrolling list of module entries, tool entries and settings entries. Each click
 * reports a module key through onSelectModule, or runs an action on the MutableState objects the
 * caller passed in, and then closes the drawer. The drawer is closed inside scope.launch because
 * DrawerState.close is a suspend function and a click handler cannot suspend. Because the states
 * are shared rather than copied, writes made here, such as contentKey.value++, reach the caller.
 */
package com.elrirex.mes.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cached
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Factory
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elrirex.mes.data.Session
import com.elrirex.mes.ui.theme.greenPrimary

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 侧抽屉主体（头像抬头 + 模块清单）。
 */
@Composable
fun ColumnScope.AppShellDrawerContent(
    groups: List<NavGroup>,
    currentModule: String,
    onSelectModule: (String) -> Unit,
    scope: CoroutineScope,
    contentKey: MutableState<Int>,
    drawerState: DrawerState,
    unreadCount: MutableIntState,
    showLogout: MutableState<Boolean>,
    oldPwd: MutableState<String>,
    newPwd: MutableState<String>,
    newPwd2: MutableState<String>,
    showPassword: MutableState<Boolean>,
    deptOptions: MutableState<List<Pair<Int, String>>>,
    showDeptSwitch: MutableState<Boolean>,
    onCheckUpdate: () -> Unit
) {
    // The header is a fixed block above the list, so it stays in place while the list scrolls.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(greenPrimary)
            .padding(horizontal = 18.dp, vertical = 22.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(42.dp).background(Color.White.copy(alpha = 0.18f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // take(1) keeps only the first character of the name. An empty name, or one that
                // starts with a space, gives a blank string, so the avatar shows the placeholder
                // character instead.
                Text(
                    Session.realName.take(1).ifBlank { "示" },
                    color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold
                )
            }
            Spacer(Modifier.width(12.dp))
            Column {
                Text(
                    Session.realName.ifBlank { "未登录" },
                    color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold
                )
                // The separator and user name are added only when userName is not blank. Otherwise
                // the line shows just the role label, with no trailing dot.
                Text(
                    Session.roleLabel() +
                        (if (!Session.userName.isBlank()) " · ${Session.userName}" else ""),
                    color = Color.White.copy(0.8f), fontSize = 12.sp
                )
                // The department line is left out entirely when deptName is blank, so the header
                // gets shorter rather than showing an empty label.
                if (!Session.deptName.isBlank()) {
                    Text(
                        "部门：${Session.deptName}",
                        color = Color.White.copy(0.9f), fontSize = 11.sp
                    )
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        Text("示例曲轴加工管理系统", color = Color.White.copy(0.7f), fontSize = 11.sp)
    }
    // weight(1f) makes the list take all the height left under the header. This is why the
    // function is an extension on ColumnScope.
    LazyColumn(Modifier.weight(1f)) {
        groups.forEach { group ->
            item(key = "h_" + group.title) {
                Text(
                    group.title,
                    modifier = Modifier.padding(start = 18.dp, top = 12.dp, bottom = 4.dp),
                    color = Color(0xFF9AA0AC), fontSize = 11.sp, fontWeight = FontWeight.Bold
                )
            }
            // Only these grouped entries can be highlighted, by comparing currentModule with each
            // key. Every fixed entry below passes selected = false, so it is never highlighted,
            // even when it is the current module.
            items(group.modules, key = { it.key }) { mod ->
                DrawerItem(item = mod,
                    selected = currentModule == mod.key) {
                    // 轻量切换模块：不递增 contentKey，保持已加载的数据
                    onSelectModule(mod.key); scope.launch { drawerState.close() }
                }
            }
        }
        // The fixed entries have no key, so LazyColumn tracks them by position. Adding or removing
        // an item above them shifts their identity.
        item {
            Text(
                "工具", modifier = Modifier.padding(start = 18.dp, top = 12.dp, bottom = 4.dp),
                color = Color(0xFF9AA0AC), fontSize = 11.sp, fontWeight = FontWeight.Bold
            )
        }
        item {
            DrawerItem(item = NavItem("msg", "消息", Icons.Default.Notifications, ""),
                selected = false, badge = unreadCount.intValue) {
                // Unlike the grouped modules, the tool and settings entries increment contentKey
                // each time they are opened, even when that module is already current.
                onSelectModule("msg"); contentKey.value++; scope.launch { drawerState.close() }
            }
        }
        item { DrawerItem(item = NavItem("scan", "扫码报工", Icons.Default.QrCodeScanner, ""), selected = false) {
            onSelectModule("scan"); contentKey.value++; scope.launch { drawerState.close() } } }
        item { DrawerItem(item = NavItem("shopfloor", "车间报工", Icons.Default.Factory, "单机,调试,线长"), selected = false) {
            onSelectModule("shopfloor"); contentKey.value++; scope.launch { drawerState.close() } } }
        item { DrawerItem(item = NavItem("qrcode", "二维码标签", Icons.Default.QrCode, ""), selected = false) {
            onSelectModule("qrcode"); contentKey.value++; scope.launch { drawerState.close() } } }
        item { DrawerItem(item = NavItem("dashboard", "可视化大屏", Icons.Default.Dashboard, "老板,张三,质检,生管,客服"), selected = false) {
            onSelectModule("dashboard"); contentKey.value++; scope.launch { drawerState.close() } } }
        item { DrawerItem(item = NavItem("gallery", "照片墙", Icons.Default.PhotoLibrary, ""), selected = false) {
            // Here the close is launched before the module is selected. This is the reverse of the
            // other entries.
            scope.launch { drawerState.close() }; onSelectModule("gallery"); contentKey.value++
        } }
        item {
            Text(
                "设置", modifier = Modifier.padding(start = 18.dp, top = 12.dp, bottom = 4.dp),
                color = Color(0xFF9AA0AC), fontSize = 11.sp, fontWeight = FontWeight.Bold
            )
        }
        item {
            DrawerItem(item = NavItem("printer", "打印机", Icons.Default.Print, ""), selected = false) {
                onSelectModule("printer"); contentKey.value++
                scope.launch { drawerState.close() }
            }
        }
        item {
            // PasswordResetClearAction is given the three password fields and the visibility flag,
            // and the action it returns is called at once with (). This entry never calls
            // onSelectModule or changes contentKey.
            DrawerItem(icon = Icons.Default.Lock, label = "修改密码", keyId = "pwd", selected = false) {
                PasswordResetClearAction(oldPwd, newPwd, newPwd2, showPassword)(); scope.launch { drawerState.close() }
            }
        }
        item {
            // Checking for updates only closes the drawer and hands control to onCheckUpdate. The
            // current module and contentKey stay unchanged.
            DrawerItem(icon = Icons.Default.Cached, label = "检查更新", keyId = "upd", selected = false) {
                scope.launch { drawerState.close() }
                onCheckUpdate()
            }
        }
        // Only bosses may switch, as AccountSection shows it.
        if (Session.isBoss) item {
            DrawerItem(icon = Icons.Default.SwapHoriz, label = "切换部门", keyId = "dept", selected = false) {
                // The action built from deptOptions and showDeptSwitch runs first, and then the
                // drawer closes. The entry is only added to the list while Session.isBoss is true
                // at composition time.
                DeptSwitchOpenAction(deptOptions, showDeptSwitch)(); scope.launch { drawerState.close() }
            }
        }
        item {
            // The click only passes showLogout to LogoutOpenAction and runs the result. No module
            // is selected here.
            DrawerItem(icon = Icons.Default.ExitToApp, label = "退出登录", keyId = "logout", selected = false) {
                LogoutOpenAction(showLogout)(); scope.launch { drawerState.close() }
            }
        }
    }
}
