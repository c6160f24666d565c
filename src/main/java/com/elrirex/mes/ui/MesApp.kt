package com.elrirex.mes.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import com.elrirex.mes.data.Api
import com.elrirex.mes.data.ChatSocket
import com.elrirex.mes.data.Session
import com.elrirex.mes.data.a
import com.elrirex.mes.data.i
import com.elrirex.mes.data.objects
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.EmptyView
import com.elrirex.mes.ui.components.UpdateChecker
import com.elrirex.mes.ui.components.onIo
import com.elrirex.mes.ui.screens.BomsScreen
import com.elrirex.mes.ui.screens.CustomersScreen
import com.elrirex.mes.ui.screens.DashboardScreen
import com.elrirex.mes.ui.screens.DataToolsScreen
import com.elrirex.mes.ui.screens.DepartmentsScreen
import com.elrirex.mes.ui.screens.DrawingsScreen
import com.elrirex.mes.ui.screens.HeatSuppliersScreen
import com.elrirex.mes.ui.screens.InspectionDataScreen
import com.elrirex.mes.ui.screens.MaterialsScreen
import com.elrirex.mes.ui.screens.MessagesScreen
import com.elrirex.mes.ui.screens.OrderImportScreen
import com.elrirex.mes.ui.screens.PlansScreen
import com.elrirex.mes.ui.screens.ProcessesScreen
import com.elrirex.mes.ui.screens.ProductsScreen
import com.elrirex.mes.ui.screens.PurchaseOrdersScreen
import com.elrirex.mes.ui.screens.QualityScreen
import com.elrirex.mes.ui.screens.RolePermissionsScreen
import com.elrirex.mes.ui.screens.RoutingsScreen
import com.elrirex.mes.ui.screens.ScanReportScreen
import com.elrirex.mes.ui.screens.ShipmentsScreen
import com.elrirex.mes.ui.screens.StockScreen
import com.elrirex.mes.ui.screens.SuppliersScreen
import com.elrirex.mes.ui.screens.TanshanScreen
import com.elrirex.mes.ui.screens.TasksScreen
import com.elrirex.mes.ui.screens.UsersScreen
import com.elrirex.mes.ui.screens.WorkOrdersScreen
import com.elrirex.mes.ui.screens.ZhongliangScreen
import com.elrirex.mes.ui.theme.GreenPrimary
import kotlinx.coroutines.launch
import org.json.JSONArray

/** 未登录显示登录页，登录后显示抽屉 + 模块区 */
@Composable
fun MesApp() {
    var token by remember { mutableStateOf(Session.token) }
    if (token.isNullOrBlank()) LoginScreen(onLoggedIn = { token = it })
    else AppShell(token.orEmpty(), onLoggedOut = { Session.logout(); token = null })
}

/** Session.navJson: [{title, roles, modules: [{key, label, icon}]}] */
fun navGroups(json: String): List<NavGroup> = JSONArray(json).objects().map { g ->
    NavGroup(g.s("title"), g.a("modules").map { NavItem(it.s("key"), it.s("label"), navIcon(it.s("icon")), g.s("roles")) }, g.s("roles"))
}

private fun navIcon(name: String): ImageVector = when (name) {
    "base" -> Icons.Default.Inventory
    "order" -> Icons.Default.Assignment
    "task" -> Icons.Default.Build
    "quality" -> Icons.Default.VerifiedUser
    "doc" -> Icons.Default.Description
    "user" -> Icons.Default.People
    "tool" -> Icons.Default.Settings
    else -> Icons.Default.Apps
}

/** 抽屉“工具/设置”里的入口（不在服务器导航里） */
private val toolLabels = mapOf(
    "msg" to "消息", "scan" to "扫码报工", "shopfloor" to "车间报工", "qrcode" to "二维码标签",
    "dashboard" to "可视化大屏", "gallery" to "照片墙", "printer" to "打印机",
)

fun openDeptSwitch(deptOptions: MutableState<List<Pair<Int, String>>>, showDeptSwitch: MutableState<Boolean>) {
    deptOptions.value = Session.deptOptions()
    showDeptSwitch.value = true
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AppShell(token: String, onLoggedOut: () -> Unit) {
    val groups = remember(token) { navGroups(Session.navJson) }
    var currentModule by remember { mutableStateOf("dashboard") }
    val contentKey = remember { mutableStateOf(0) }
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val unreadCount = remember { mutableIntStateOf(0) }
    val socketTick = remember { mutableIntStateOf(0) }
    val showLogout = remember { mutableStateOf(false) }
    val oldPwd = remember { mutableStateOf("") }
    val newPwd = remember { mutableStateOf("") }
    val newPwd2 = remember { mutableStateOf("") }
    val showPassword = remember { mutableStateOf(false) }
    val deptOptions = remember { mutableStateOf<List<Pair<Int, String>>>(emptyList()) }
    val showDeptSwitch = remember { mutableStateOf(false) }
    var updateTrigger by remember { mutableIntStateOf(0) }
    // The drawer header reads Session directly: bumped when the profile or department changes.
    var profileKey by remember { mutableIntStateOf(0) }

    DisposableEffect(token, ChatSocketEffect())
    LaunchedEffect(Unit) { ChatSocket.events.collect(SocketTickCollector(socketTick)) }
    LaunchedEffect(Unit) { runCatching { onIo(AuthMeFetcher()) }.onSuccess { Session.updateProfile(it); profileKey++ } }
    // 未读数取自服务器，随推送、切换模块和打开抽屉刷新
    LaunchedEffect(token, socketTick.intValue, currentModule, drawerState.isOpen) {
        runCatching { onIo { Api.get("messages/unread") } }.onSuccess { unreadCount.intValue = it.i("count") }
    }

    val label = groups.flatMap { it.modules }.firstOrNull { it.key == currentModule }?.label
        ?: toolLabels[currentModule] ?: currentModule
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet(Modifier.testTag("drawer")) {
                key(profileKey) {
                    AppShellDrawerContent(
                        groups, currentModule, { currentModule = it }, scope, contentKey, drawerState, unreadCount,
                        showLogout, oldPwd, newPwd, newPwd2, showPassword, deptOptions, showDeptSwitch,
                    ) { updateTrigger++ }
                }
            }
        },
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(label, Modifier.testTag("title")) },
                    navigationIcon = {
                        IconButton(onClick = { scope.launch { drawerState.open() } }) { Icon(Icons.Default.Menu, contentDescription = "菜单") }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = GreenPrimary, titleContentColor = Color.White, navigationIconContentColor = Color.White,
                    ),
                )
            },
        ) { padding ->
            Box(Modifier.fillMaxSize().padding(padding)) {
                key(contentKey.value) { ModuleContent(currentModule, label) { currentModule = it } }
            }
        }
    }
    UpdateChecker(updateTrigger)
    AccountDialogs(scope, onLoggedOut, showLogout, oldPwd, newPwd, newPwd2, showPassword, deptOptions, showDeptSwitch) {
        profileKey++; contentKey.value++
    }
}

/** 按模块 key 显示对应页面 */
@Composable
private fun ModuleContent(module: String, label: String, onOpenModule: (String) -> Unit) {
    when (module) {
        "zhongliang" -> ZhongliangScreen()
        "customers" -> CustomersScreen()
        "suppliers" -> SuppliersScreen()
        "heat_suppliers" -> HeatSuppliersScreen()
        "processes" -> ProcessesScreen()
        "products" -> ProductsScreen()
        "materials" -> MaterialsScreen()
        "data_tools" -> DataToolsScreen()
        "shipments" -> ShipmentsScreen()
        "drawings" -> DrawingsScreen()
        "work_orders" -> WorkOrdersScreen()
        "order_import" -> OrderImportScreen()
        "msg" -> MessagesScreen(onOpenModule)
        "boms" -> BomsScreen()
        "routings" -> RoutingsScreen()
        "shopfloor" -> TasksScreen()
        "scan" -> ScanReportScreen(onOpenModule)
        "tanshan" -> TanshanScreen()
        "inspection_data" -> InspectionDataScreen()
        "purchase_orders" -> PurchaseOrdersScreen()
        "plans" -> PlansScreen()
        "dashboard" -> DashboardScreen(onOpenModule)
        "stock" -> StockScreen()
        "users" -> UsersScreen()
        "departments" -> DepartmentsScreen()
        "role_permissions" -> RolePermissionsScreen()
        "qc_record" -> QualityScreen("qc_record")
        "first" -> QualityScreen("first")
        else -> EmptyView(label)
    }
}
