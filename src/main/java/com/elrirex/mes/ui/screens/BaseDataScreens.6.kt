package com.elrirex.mes.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elrirex.mes.data.Session
import com.elrirex.mes.data.a
import com.elrirex.mes.data.i
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.AppTextField
import com.elrirex.mes.ui.components.ApiErrorText
import com.elrirex.mes.ui.components.CheckboxField
import com.elrirex.mes.ui.components.EmptyView
import com.elrirex.mes.ui.components.ErrorView
import com.elrirex.mes.ui.components.FormDialog
import com.elrirex.mes.ui.components.LoadingView
import com.elrirex.mes.ui.components.SearchField
import com.elrirex.mes.ui.components.SelectField
import com.elrirex.mes.ui.components.rememberApi
import com.elrirex.mes.ui.theme.CardBg
import com.elrirex.mes.ui.theme.DangerRed
import com.elrirex.mes.ui.theme.GreenPrimary
import com.elrirex.mes.ui.theme.PageBg
import com.elrirex.mes.ui.theme.TextMainColor
import com.elrirex.mes.ui.theme.TextMineSub
import com.elrirex.mes.ui.theme.TextWarning

import kotlinx.coroutines.launch
import org.json.JSONObject

/*
 * Admin-only employee account list with search, department and team
 * lookups, and an editor dialog.
 */
@Composable
fun UsersScreen() {
    // The admin check runs before any remember call, so for non-admins this composable returns
    // early and none of the screen state below is ever created.
    if (!Session.isAdmin()) { EmptyView("仅系统管理员可访问员工账号"); return }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    var keyword by remember { mutableStateOf("") }
    // Each MutableState is held as an object as well as a delegated variable because openEditor
    // and submit receive the state objects themselves and write to them from outside this
    // composable.
    val showEditorState = remember { mutableStateOf(false) }
    var showEditor by showEditorState
    val editingState = remember { mutableStateOf<JSONObject?>(null) }
    val editing by editingState
    val valuesState = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var values by valuesState
    val savingState = remember { mutableStateOf(false) }
    val saving by savingState
    val formErrorState = remember { mutableStateOf<String?>(null) }
    val formError by formErrorState

    // keyword goes both into the query map and as the last argument, so the list request follows
    // whatever is currently typed in the search field.
    val api = rememberApi("users", mapOf("keyword" to keyword), keyword)

    val depts = remember { mutableStateListOf<JSONObject>() }
    val allTeams = remember { mutableStateListOf<JSONObject>() }
    LaunchedEffect(Unit) { scope.launch { } }

    // Teams follow the selected department. With no dept_id or a non-numeric one, department 1 is
    // used, the same default the department selector shows. For example, dept_id "3" keeps only
    // teams whose dept_id is 3.
    val filteredTeams = derivedStateOf {
        val did = values["dept_id"]?.toIntOrNull() ?: 1
        allTeams.filter { it.i("dept_id") == did }
    }

    Box(Modifier.fillMaxSize().background(PageBg)) {
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                SearchField(keyword, { keyword = it }, "搜索姓名 / 账号 / 班组 / 电话")
            }
            when {
                // Loading is tested before error, so while a request is in flight the spinner
                // shows even if an earlier error is still set.
                api.state.loading -> LoadingView()
                api.state.error != null -> ErrorView(api.state.error ?: "加载失败", api.refresh)
                else -> {
                    val items = api.state.data.a("items")
                    LazyColumn(
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // For an empty list this placeholder card is the only data item, since
                        // items(items) then adds nothing.
                        if (items.isEmpty()) item {
                            Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), colors = CardDefaults.cardColors(containerColor = CardBg)) {
                                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                                    Text("无数据", color = TextMineSub, fontSize = 14.sp, textAlign = TextAlign.Center)
                                }
                            }
                        }
                        items(items) { row ->
                            Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(6.dp), colors = CardDefaults.cardColors(containerColor = CardBg)) {
                                Column(Modifier.padding(14.dp)) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text(row.s("real_name", "—"), color = TextMainColor, fontSize = 18.sp)
                                        Spacer(Modifier.weight(1f))
                                        // A role code not in the map is shown as its raw code, and
                                        // a missing role shows as an empty badge.
                                        val roleMap = mapOf("admin" to "管理员", "manager" to "主管", "inspector" to "检验员", "worker" to "操作工")
                                        Text(roleMap[row.s("role", "")] ?: row.s("role", ""),
                                            color = TextWarning, fontSize = 11.sp,
                                            modifier = Modifier.background(Color(0xFF3A2A12), RoundedCornerShape(3.dp)).padding(horizontal = 8.dp, vertical = 2.dp))
                                        Spacer(Modifier.width(8.dp))
                                        // A row without status counts as 1 and is shown as
                                        // enabled.
                                        Text(if (row.i("status", 1) == 1) "启用" else "停用",
                                            color = if (row.i("status", 1) == 1) GreenPrimary else DangerRed, fontSize = 11.sp)
                                    }
                                    Spacer(Modifier.height(4.dp))
                                    Text("账号：${row.s("username", "")}${if (row.i("is_boss", 0) == 1) "　[老板·可筛选部门]" else ""}",
                                        color = TextMineSub, fontSize = 13.sp)
                                    // Department and team names that are null or empty are dropped
                                    // before joining. Department "A" with no team gives "A", and
                                    // both missing gives "未分配".
                                    val deptTeam = listOf(
                                        row.s("dept_name"),
                                        row.s("team_name")
                                    ).filter { !it.isNullOrEmpty() }.joinToString(" / ")
                                    Text("部门：${deptTeam.ifEmpty { "未分配" }}", color = TextMineSub, fontSize = 13.sp)
                                    if (row.s("phone", "").isNotEmpty()) {
                                        Text("电话：${row.s("phone", "")}", color = TextMineSub, fontSize = 13.sp)
                                    }
                                    Spacer(Modifier.height(6.dp))
                                    TextButton(onClick = { openEditor(editingState, valuesState, formErrorState, showEditorState, row) }) { Text("编辑") }
                                }
                            }
                        }
                        // This trailing space keeps the last card from sitting under the floating
                        // add button.
                        item { Spacer(Modifier.height(72.dp)) }
                    }
                }
            }
        }
        ExtendedFloatingActionButton(
            text = { Text("＋ 新增", fontSize = 14.sp) },
            icon = { Text("＋", fontSize = 20.sp) },
            onClick = { openEditor(editingState, valuesState, formErrorState, showEditorState, null) },
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
            containerColor = GreenPrimary,
            contentColor = Color.White
        )
    }

    if (showEditor) {
        val title = if (editing == null) "新增员工账号" else "编辑员工账号"
        FormDialog(
            show = true,
            title = title,
            saving = saving,
            onDismiss = { showEditor = false },
            onConfirm = { submit(scope, editingState, valuesState, savingState, formErrorState, api, ctx, showEditorState) }
        ) {
            AppTextField(label = "登录账号", value = values["username"] ?: "", onValueChange = { values = values + ("username" to it) })
            AppTextField(label = "姓名", value = values["real_name"] ?: "", onValueChange = { values = values + ("real_name" to it) })
            // The third argument is what the selector displays when the key is absent from values:
            // role worker, department "1", team "0" and status "1".
            SelectField("角色", listOf("admin" to "系统管理员", "manager" to "生产主管", "inspector" to "检验员", "worker" to "操作工"), values["role"] ?: "worker", { values = values + ("role" to it) })
            SelectField("所属部门", depts.map { it.i("id").toString() to it.s("name") }, values["dept_id"] ?: "1", { values = values + ("dept_id" to it) })
            CheckboxField("可跨部门查看 / 登录时选择部门", values["is_boss"] == "1", { values = values + ("is_boss" to (if (it) "1" else "0")) })
            // "0" (未分组) is always listed first, so a team can be left unset in any department.
            SelectField("班组（按部门联动）", listOf("0" to "未分组") + filteredTeams.value.map { it.i("id").toString() to it.s("name") }, values["team_id"] ?: "0", { values = values + ("team_id" to it) })
            AppTextField(label = "电话", value = values["phone"] ?: "", onValueChange = { values = values + ("phone" to it) })
            AppTextField(label = if (editing == null) "初始密码（至少 6 位）" else "新密码（留空不修改）", value = values["password"] ?: "", onValueChange = { values = values + ("password" to it) })
            SelectField("状态", listOf("1" to "启用", "0" to "停用"), values["status"] ?: "1", { values = values + ("status" to it) })
            ApiErrorText(formError)
        }
    }
}
