package com.elrirex.mes.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elrirex.mes.data.Api
import com.elrirex.mes.data.Session
import com.elrirex.mes.data.a
import com.elrirex.mes.data.d
import com.elrirex.mes.data.i
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.ApiController
import com.elrirex.mes.ui.components.ApiErrorText
import com.elrirex.mes.ui.components.AppTextField
import com.elrirex.mes.ui.components.CardBox
import com.elrirex.mes.ui.components.CheckboxField
import com.elrirex.mes.ui.components.ConfirmDialog
import com.elrirex.mes.ui.components.EmptyView
import com.elrirex.mes.ui.components.ErrorView
import com.elrirex.mes.ui.components.FormDialog
import com.elrirex.mes.ui.components.LoadingView
import com.elrirex.mes.ui.components.NumberField
import com.elrirex.mes.ui.components.SearchField
import com.elrirex.mes.ui.components.SectionTitle
import com.elrirex.mes.ui.components.SelectField
import com.elrirex.mes.ui.components.onIo
import com.elrirex.mes.ui.components.readable
import com.elrirex.mes.ui.components.rememberApi
import com.elrirex.mes.ui.components.toastShort
import com.elrirex.mes.ui.theme.CardBg
import com.elrirex.mes.ui.theme.DangerRed
import com.elrirex.mes.ui.theme.Green
import com.elrirex.mes.ui.theme.GreenPrimary
import com.elrirex.mes.ui.theme.Ink
import com.elrirex.mes.ui.theme.Muted
import com.elrirex.mes.ui.theme.PageBg
import com.elrirex.mes.ui.theme.TextMainColor
import com.elrirex.mes.ui.theme.TextMineSub
import com.elrirex.mes.ui.theme.TextWarning
import com.elrirex.mes.ui.theme.pageBg
import com.elrirex.mes.util.qty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// State get/set helpers of the base-data screens: one copy each, shared by every screen here.
private fun getKeyword(keyword: MutableState<String>): String = keyword.value

private fun setKeyword(keyword: MutableState<String>, value: String) { keyword.value = value }

private fun getShowEditor(showEditor: MutableState<Boolean>): Boolean = showEditor.value

private fun setShowEditor(showEditor: MutableState<Boolean>, value: Boolean) { showEditor.value = value }

private fun getEditing(editing: MutableState<JSONObject?>): JSONObject? = editing.value

private fun setEditing(editing: MutableState<JSONObject?>, value: JSONObject?) { editing.value = value }

fun getValues(values: MutableState<Map<String, String>>): Map<String, String> = values.value

fun setValues(values: MutableState<Map<String, String>>, value: Map<String, String>) { values.value = value }

private fun getSaving(saving: MutableState<Boolean>): Boolean = saving.value

private fun setSaving(saving: MutableState<Boolean>, value: Boolean) { saving.value = value }

private fun getFormError(formError: MutableState<String?>): String? = formError.value

private fun setFormError(formError: MutableState<String?>, value: String?) { formError.value = value }

private fun getDeleteTarget(deleteTarget: MutableState<JSONObject?>): JSONObject? = deleteTarget.value

fun setDeleteTarget(deleteTarget: MutableState<JSONObject?>, value: JSONObject?) { deleteTarget.value = value }

@Composable
private fun SimpleCrudScreen(
    resource: String,
    title: String,
    fields: List<CrudField>,
    subtitle: (JSONObject) -> String
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var keyword by remember { mutableStateOf("") }
    val editingState = remember { mutableStateOf<JSONObject?>(null) }
    val editing by editingState
    val showEditorState = remember { mutableStateOf(false) }
    var showEditor by showEditorState
    val deleteTargetState = remember { mutableStateOf<JSONObject?>(null) }
    var deleteTarget by deleteTargetState
    val valuesState = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var values by valuesState
    val savingState = remember { mutableStateOf(false) }
    val saving by savingState
    val formErrorState = remember { mutableStateOf<String?>(null) }
    val formError by formErrorState
    // keyword is sent as the query parameter and also passed as the last argument, so each change
    // to the search text changes the request.
    val api = rememberApi(resource, mapOf("keyword" to keyword), keyword)

    // A null row opens an empty form for a new record.
    fun openEditor(row: JSONObject?) = openEditor(fields, editingState, valuesState, formErrorState, showEditorState, row)

    Box(modifier = Modifier.fillMaxSize().background(pageBg)) {
        Column(modifier = Modifier.fillMaxSize()) {
            Box(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                SearchField(keyword, { keyword = it }, "搜索$title")
            }
            when {
                api.state.loading -> LoadingView()
                api.state.error != null -> ErrorView(api.state.error ?: "加载失败", api.refresh)
                else -> {
                    val rows = api.state.data.a("items")
                    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // An empty list still shows the footer below the empty-state text.
                        if (rows.isEmpty()) item { EmptyText(title) }
                        items(rows.size) { CrudItemContent(rows, fields, subtitle, editingState, valuesState, formErrorState, showEditorState, deleteTargetState)(this, it) }
                        item { Footer() }
                    }
                }
            }
        }
        // Only managers get the add button (and, in each row, edit and delete).
        if (Session.isManager()) {
            ExtendedFloatingActionButton(
                text = { AddLabel() },
                icon = { Icon(Icons.Filled.Add, contentDescription = null) },
                onClick = { openEditor(null) },
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
                containerColor = GreenPrimary,
                contentColor = Color.White
            )
        }
    }
    // The dialog is driven by showEditor rather than by editing, because a null editing value is
    // how a new record is represented.
    if (showEditor) {
        FormDialog(
            visible = true,
            title = if (editing == null) "新增$title" else "编辑$title",
            saving = saving,
            onDismiss = { showEditor = false },
            onConfirm = {
                submit(fields, scope, editingState, valuesState, savingState, formErrorState, resource, api, context, title, showEditorState)
            }
        ) {
            fields.forEach { field ->
                when {
                    // A missing value shows as "1", the same default a new record gets in
                    // openEditor.
                    field.status -> SelectField(field.label, listOf("1" to "启用", "0" to "停用"), values[field.key] ?: "1", { values = values + (field.key to it) })
                    field.numeric -> NumberField(field.label, values[field.key] ?: "", { values = values + (field.key to it) })
                    field.wide -> AppTextField(field.label, values[field.key] ?: "", { values = values + (field.key to it) }, singleLine = false)
                    else -> AppTextField(field.label, values[field.key] ?: "", { values = values + (field.key to it) })
                }
            }
            ApiErrorText(formError)
        }
    }
    // The row is kept here only while the confirm dialog is open. Confirming clears it before
    // launching the delete. The prompt shows the code when the name is blank.
    deleteTarget?.let { row ->
        ConfirmDialog(
            true,
            "删除确认",
            "确定删除「${row.s("name").ifBlank { row.s("code") }}」吗？",
            "删除",
            { deleteTarget = null; scope.launch { deleteSimpleCrudRow(resource, row, context, api) } }
        ) { deleteTarget = null }
    }
}

/**
 * Turns a row value into the string the form edits. A status is read as an integer and written
 * back as "1" or "0", matching the SelectField options. Numeric values go through qty.
 */
private fun valueOf(row: JSONObject, field: CrudField): String = when {
    field.status -> row.i(field.key).toString()
    field.numeric -> qty(row.d(field.key))
    else -> row.s(field.key)
}

fun openEditor(
    fields: List<CrudField>,
    editing: MutableState<JSONObject?>,
    values: MutableState<Map<String, String>>,
    formError: MutableState<String?>,
    showEditor: MutableState<Boolean>,
    row: JSONObject?,
) {
    setEditing(editing, row)
    setValues(values,
        if (row == null) fields.associate { it.key to if (it.status) "1" else it.defaultValue }
        else fields.associate { it.key to valueOf(row, it) }
    )
    // Reopening the editor drops any error left from an earlier form.
    setFormError(formError, null)
    setShowEditor(showEditor, true)
}

// 提交表单：按字段类型组装请求体
private fun submit(
    fields: List<CrudField>,
    scope: CoroutineScope,
    editing: MutableState<JSONObject?>,
    values: MutableState<Map<String, String>>,
    saving: MutableState<Boolean>,
    formError: MutableState<String?>,
    resource: String,
    api: ApiController,
    context: Context,
    title: String,
    showEditor: MutableState<Boolean>,
) {
    val body = JSONObject()
    // An id is only included when an existing row is being edited, so a new record is submitted
    // without one.
    getEditing(editing)?.let { body.put("id", it.i("id")) }
    for (field in fields) {
        val raw = getValues(values)[field.key].orEmpty()
        when {
            // Status fields go out as integers. Blank or non-integer text falls back to 1, so "0"
            // sends 0 but "" sends 1.
            field.status -> body.put(field.key, raw.toIntOrNull() ?: 1)
            // Numeric fields go out as doubles. "12.5" sends 12.5, while blank or unparseable text
            // sends 0.0 instead of failing.
            field.numeric -> body.put(field.key, raw.toDoubleOrNull() ?: 0.0)
            else -> body.put(field.key, raw)
        }
    }
    // The previous error is cleared before the request starts, so a stale message never sits
    // beside a new attempt.
    setSaving(saving, true); setFormError(formError, null)
    scope.launch {
        val result = runCatching { onIo(PostResourceCall(resource, body)) }
        // Saving is cleared on both success and failure, before any result is shown.
        setSaving(saving, false)
        // On failure the editor stays open and shows the readable error text.
        result.exceptionOrNull()?.let { setFormError(formError, it.readable()) }
        if (result.isSuccess) {
            // Only a successful save closes the editor and reloads the list.
            setShowEditor(showEditor, false); api.refresh()
            context.toastShort("$title 已保存")
        }
    }
}

// --------- 客户 / 供应商：基础字段列表 CRUD ---------

@Composable
fun CustomersScreen() {
    SimpleCrudScreen("customers", "客户", listOf(
        CrudField("code", "客户编号"),
        CrudField("name", "客户名称"),
        CrudField("contact", "联系人"),
        CrudField("phone", "联系电话"),
        CrudField("address", "地址", wide = true),
        CrudField("remark", "备注", wide = true),
    ), CustomerRowSummary)
}

@Composable
fun SuppliersScreen() {
    // Unlike customers, suppliers carry a status field, which defaults to "1" on new records.
    SimpleCrudScreen("suppliers", "供应商", listOf(
        CrudField("code", "供应商编号"),
        CrudField("name", "供应商名称"),
        CrudField("contact", "联系人"),
        CrudField("phone", "联系电话"),
        CrudField("address", "地址", wide = true),
        CrudField("remark", "备注", wide = true),
        CrudField("status", "状态", status = true),
    ), SupplierSearchText)
}

// --------- 热处理厂家 / 工序 ---------

@Composable
fun HeatSuppliersScreen() {
    SimpleCrudScreen("heat_suppliers", "热处理厂家", listOf(
        CrudField("code", "厂家编号"),
        CrudField("name", "厂家名称"),
        CrudField("contact", "联系人"),
        CrudField("phone", "联系电话"),
        CrudField("address", "地址", wide = true),
        CrudField("process_type", "热处理类型"),
        CrudField("remark", "备注", wide = true),
        CrudField("status", "状态", status = true),
    ), HeatSupplierRowSummary)
}

@Composable
fun ProcessesScreen() {
    SimpleCrudScreen("processes", "工序", listOf(
        CrudField("code", "工序编号"),
        CrudField("name", "工序名称"),
        CrudField("unit_price", "工序单价", numeric = true),
        CrudField("description", "工序说明", wide = true),
        CrudField("status", "状态", status = true),
    ), ProcessSummary())
}

@Composable
private fun EmptyText(title: String) {
    EmptyView("暂无$title")
}

// Room below the last row so the add button does not cover it.
@Composable
private fun Footer() {
    Spacer(Modifier.height(80.dp))
}

@Composable
private fun AddLabel() {
    Text("新增")
}

// --------- 用户 ---------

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
    LaunchedEffect(Unit) { scope.launch { loadUsers(depts, allTeams) } }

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
                                    TextButton(onClick = { openUserEditor(editingState, valuesState, formErrorState, showEditorState, row) }) { Text("编辑") }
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
            onClick = { openUserEditor(editingState, valuesState, formErrorState, showEditorState, null) },
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
            containerColor = GreenPrimary,
            contentColor = Color.White
        )
    }

    if (showEditor) {
        val title = if (editing == null) "新增员工账号" else "编辑员工账号"
        FormDialog(
            visible = true,
            title = title,
            saving = saving,
            onDismiss = { showEditor = false },
            onConfirm = { submitUser(scope, editingState, valuesState, savingState, formErrorState, api, ctx, showEditorState) }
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

@Composable
fun UsersScreen(user: UserInfo?, api: ApiController, padding: PaddingValues, scope: CoroutineScope) {
    // Without a signed-in user nothing is composed.
    if (user == null) return
    val context = androidx.compose.ui.platform.LocalContext.current
    val keyword = remember { mutableStateOf("") }
    val showEditor = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<JSONObject?>(null) }
    val values = remember { mutableStateOf(mapOf<String, String>()) }
    val saving = remember { mutableStateOf(false) }
    val formError = remember { mutableStateOf<String?>(null) }

    Page(api, padding) {
        Header("员工与账号", "账号、角色、组别等维护入口。")
        Search(keyword, "搜索姓名/账号/手机号") {}
        Row(Modifier.padding(bottom = 12.dp).clickable { openUserEditor(editing, values, formError, showEditor, null) }, horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) { Text("职能角色", color = Ink, fontSize = 12.sp, fontWeight = FontWeight.Bold); Button(onClick = { openUserEditor(editing, values, formError, showEditor, null) }, colors = ButtonDefaults.buttonColors(containerColor = Green), shape = RoundedCornerShape(8.dp), contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)) { Text("+ 新增员工", fontSize = 12.sp) } }; RolePanel()
    }
    // Only the "admin" role may save. Other roles get the message in the form and no request is
    // sent.
    UserEditorDialog(showEditor.value, editing.value, values, saving.value, formError, { show -> showEditor.value = show }) onSubmit@{
        if (user.role != "admin") {
            formError.value = "仅系统管理员可维护员工账号"
            return@onSubmit
        }
        submitUser(scope, editing, values, saving, formError, api, context, showEditor)
    }
}

// A null row opens the editor for a new employee with default form values.
internal fun openUserEditor(editing: MutableState<JSONObject?>, values: MutableState<Map<String, String>>, formError: MutableState<String?>, showEditor: MutableState<Boolean>, row: JSONObject?) {
    editing.value = row
    values.value = if (row == null) {
        // These defaults for a new employee must match the fallbacks used in submit.
        mapOf("username" to "", "real_name" to "", "role" to "worker", "dept_id" to "1", "is_boss" to "0", "team_id" to "0", "team" to "", "phone" to "", "password" to "", "status" to "1")
    } else {
        mapOf(
            "username" to row.s("username"),
            "real_name" to row.s("real_name"),
            "role" to row.s("role").ifBlank { "worker" },
            "dept_id" to row.i("dept_id").toString(),
            "is_boss" to row.i("is_boss").toString(),
            "team_id" to row.i("team_id").toString(),
            "team" to row.s("team"),
            "phone" to row.s("phone"),
            "password" to "",
            "status" to row.i("status").toString()
        )
    }
    formError.value = null
    showEditor.value = true
}

private fun submitUser(scope: CoroutineScope, editing: MutableState<JSONObject?>, values: MutableState<Map<String, String>>, saving: MutableState<Boolean>, formError: MutableState<String?>, api: ApiController, context: Context, showEditor: MutableState<Boolean>) {
    val body = JSONObject()
    // The id is only included when editing an existing row. A new employee is sent without
    // one.
    editing.value?.let { body.put("id", it.i("id")) }
    body.put("username", values.value["username"] ?: "")
    body.put("real_name", values.value["real_name"] ?: "")
    body.put("role", values.value["role"] ?: "worker")
    // Text that doesn't parse as an integer falls back to the default. For example, dept_id
    // "abc" is sent as 1.
    body.put("dept_id", (values.value["dept_id"] ?: "1").toIntOrNull() ?: 1)
    body.put("is_boss", (values.value["is_boss"] ?: "0").toIntOrNull() ?: 0)
    body.put("team_id", (values.value["team_id"] ?: "0").toIntOrNull() ?: 0)
    body.put("team", values.value["team"] ?: "")
    body.put("phone", values.value["phone"] ?: "")
    // The password field is always sent. It is blank when editing, because the editor never
    // prefills it.
    body.put("password", values.value["password"] ?: "")
    body.put("status", (values.value["status"] ?: "1").toIntOrNull() ?: 1)
    saving.value = true
    formError.value = null
    // On failure (a refused save included) the editor stays open with the error shown. Only on
    // success is it closed, the lists refreshed and a toast shown.
    scope.launch {
        val result = runCatching { onIo { postJson("/api/users", body).also { if (!it.isSuccess) error(it.message ?: "保存失败") } } }
        // The saving flag is cleared before the outcome is checked, so the button re-enables
        // on both paths.
        saving.value = false
        result.exceptionOrNull()?.let { formError.value = readable(it) }
        if (result.isSuccess) {
            showEditor.value = false
            api.refresh.invoke()
            toastShort(context, "员工账号已保存")
        }
    }
}

@Composable
internal fun RolePanel() {
    CardBox {
        SectionTitle("职能权限")
        roles.forEachIndexed { index, role ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 9.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(role.first, color = Ink, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                Text(role.second, color = Muted, fontSize = 11.sp, modifier = Modifier.width(238.dp))
            }
            // Draws a divider between rows but not after the last one.
            if (index != roles.lastIndex) HorizontalDivider()
        }
    }
}

@Composable
internal fun ProcessScreen(user: UserInfo?, api: ApiController, padding: PaddingValues, scope: CoroutineScope) {
    if (user == null) return
    val context = androidx.compose.ui.platform.LocalContext.current
    // The filters and editor flag survive configuration changes. The row objects and form values
    // are only remembered.
    val processType = rememberSaveable { mutableStateOf("suzhuang_workshop") }
    val statusId = rememberSaveable { mutableStateOf("all") }
    val keyword = rememberSaveable { mutableStateOf("") }
    val showEditor = rememberSaveable { mutableStateOf(false) }
    val editing = remember { mutableStateOf<JSONObject?>(null) }
    val values = remember { mutableStateOf(mapOf<String, String>()) }
    val saving = remember { mutableStateOf(false) }
    val formError = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(true) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val rows = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    fun reload() {
        scope.launch {
            loading.value = true
            loadError.value = null
            runCatching {
                onIo {
                    // The filter is sent as one "type|status|keyword" string, with "all" sent as
                    // an empty slot and the keyword trimmed. For example, type "all", status "1"
                    // and keyword " abc " give "|1|abc".
                    fetchRows("/api/processes", (if (processType.value == "all") "" else processType.value) + "|" + (if (statusId.value == "all") "" else statusId.value) + "|" + keyword.value.trim())
                }
            }.fold(
                onSuccess = {
                    rows.value = it
                    loading.value = false
                },
                onFailure = { err ->
                    loadError.value = readable(err)
                    loading.value = false
                }
            )
        }
    }
    // Changing the type or status reloads at once. Keyword edits reload only through the search
    // action.
    LaunchedEffect(processType.value, statusId.value) {
        reload()
    }
    // Reloads whenever the shared refresh key changes, such as after a save elsewhere calls
    // api.refresh.
    LaunchedEffect(api.refreshKey) {
        reload()
    }
    Page(api, padding) {
        Header("工序维护", "先选母类，再维护子工序。")
        Seg(
            listOf("all", "suzhuang_workshop", "suqin_workshop"),
            processType.value,
            listOf("全部", "组装", "塑料")
        ) { processType.value = it }
        Statuses(statusId.value) { statusId.value = it }
        // The refresh indicator shows only while reloading over rows already on screen. The first
        // load is left to the table.
        Search(
            keyword, "搜索工序名称/代码/说明",
            refreshing = loading.value && rows.value.isNotEmpty(),
            setValue = keyword
        ) { reload() }
        ProcessTable(rows.value, loading.value, loadError.value, user.role) { row -> openProcessEditor(editing, values, formError, showEditor, row) }
    }
    ProcessEditorDialog(showEditor.value, editing.value, values, saving.value, formError, onSubmit = { onSubmit(scope, editing, values, saving, formError, api, context, showEditor) }) { show -> showEditor.value = show }
}

/**
 * The saving flag is cleared in also, before fold, for both outcomes. A non-numeric sort_order is
 * sent as 0.
 */
private fun onSubmit(scope: CoroutineScope, editing: MutableState<JSONObject?>, values: MutableState<Map<String, String>>, saving: MutableState<Boolean>, formError: MutableState<String?>, api: ApiController, context: android.content.Context, showEditor: MutableState<Boolean>) { val body = JSONObject(); editing.value?.let { body.put("id", it.i("id")) }; val form = values.value; body.put("process_type", form["process_type"] ?: ""); body.put("name", form["name"] ?: ""); body.put("short_name", form["short_name"] ?: ""); body.put("code", form["code"] ?: ""); body.put("sort_order", form["sort_order"]?.toIntOrNull() ?: 0); body.put("standard_text", form["standard_text"] ?: ""); body.put("remark", form["remark"] ?: ""); saving.value = true; formError.value = null; scope.launch { runCatching { onIo { sendProcess(body) } }.also { saving.value = false }.fold(onSuccess = { showEditor.value = false; api.refresh.invoke(); toastShort(context, "工序已保存") }, onFailure = { err -> formError.value = readable(err) }) } }

/**
 * Turns a non-success result into an exception, so the caller's runCatching reports it through
 * onFailure. The message falls back to "保存失败" when the result has none.
 */
private fun sendProcess(body: JSONObject) { val result = postJson("/api/processes", body); if (!result.isSuccess) error(result.message ?: "保存失败") }

/**
 * Unknown role codes are shown unchanged.
 */
internal fun roleText(role: String): String = when (role) {
    "worker" -> "操作工"
    "inspector" -> "检验员"
    "admin" -> "系统管理员"
    "manager" -> "生产主管"
    else -> role
}

/**
 * Builds a new object holding only the listed fields, so any other keys in the source are dropped.
 * getJSONObject throws if an element is not an object.
 */
internal fun parseUsers(array: JSONArray): List<JSONObject> = (0 until array.length()).map { value -> val source = array.getJSONObject(value); JSONObject().put("id", source.i("id")).put("username", source.s("username")).put("real_name", source.s("real_name")).put("role", source.s("role")).put("dept_id", source.i("dept_id", 1)).put("is_boss", source.i("is_boss")).put("team_id", source.i("team_id")).put("team", source.s("team")).put("phone", source.s("phone")).put("status", source.i("status")) }

/**
 * Same whitelisting as parseUsers. The team label comes from getCompositeLabel rather than a
 * single field.
 */
internal fun parseMachines(array: JSONArray): List<JSONObject> = (0 until array.length()).map { value -> val source = array.getJSONObject(value); JSONObject().put("id", source.i("id")).put("machine_code", source.s("machine_code")).put("machine_name", source.s("machine_name")).put("process_id", source.i("process_id")).put("process", source.s("process")).put("capacity_desc", source.s("capacity_desc")).put("ye_tai_num", source.s("ye_tai_num")).put("is_fixed", source.i("is_fixed")).put("dept_id", source.i("dept_id", 1)).put("team_id", source.i("team_id")).put("team", source.getCompositeLabel("team", "teams", "name")).put("status", source.i("status", 1)) }

/**
 * An empty id marks a process that has not been saved yet.
 */
internal fun emptyProcess(type: String = "suzhuang_workshop") = mapOf("id" to "", "process_type" to type, "name" to "", "short_name" to "", "code" to "", "sort_order" to "0", "standard_text" to "", "remark" to "")

/**
 * A blank process_type falls back to "suzhuang_workshop", the same default as emptyProcess.
 */
internal fun processToText(row: JSONObject) = mapOf("id" to row.i("id").toString(), "process_type" to row.s("process_type").ifBlank { "suzhuang_workshop" }, "name" to row.s("name"), "short_name" to row.s("short_name"), "code" to row.s("code"), "sort_order" to row.i("sort_order").toString(), "standard_text" to row.s("standard_text"), "remark" to row.s("remark"))

// The signed-in user the second UsersScreen and ProcessScreen take: the session holds its role.
typealias UserInfo = Session

/** A save's outcome: a refused or failed request comes back as isSuccess = false with its message. */
internal class PostResult(val isSuccess: Boolean, val message: String?)

internal fun postJson(path: String, body: JSONObject): PostResult =
    try { Api.post(path, body); PostResult(true, null) } catch (e: Exception) { PostResult(false, e.readable()) }

internal fun fetchRows(path: String, filter: String): List<JSONObject> = Api.get(path, mapOf("filter" to filter)).a("items")

// A label from the key's own text, or else the names of the objects in arrayKey.
private fun JSONObject.getCompositeLabel(key: String, arrayKey: String, nameKey: String): String =
    s(key).ifBlank { a(arrayKey).joinToString("、") { it.s(nameKey) } }

// The role descriptions RolePanel lists.
private val roles = listOf(
    roleText("admin") to "全部模块，维护员工账号与角色权限",
    roleText("manager") to "工单、计划、基础资料与发货",
    roleText("inspector") to "首检、质检报工与检验资料",
    roleText("worker") to "扫码报工与本人任务",
)

@Composable
private fun Page(api: ApiController, padding: PaddingValues, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize().background(PageBg).padding(padding).verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ApiErrorText(api.state.error)
        content()
    }
}

@Composable
private fun Header(title: String, subtitle: String) {
    Text(title, color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    Text(subtitle, color = Muted, fontSize = 12.sp)
}

// Typing goes to setValue (or state); onSearch runs from the search button.
@Composable
private fun Search(state: MutableState<String>, placeholder: String, refreshing: Boolean = false, setValue: MutableState<String>? = null, onSearch: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) { SearchField(state.value, { (setValue ?: state).value = it }, placeholder) }
        if (refreshing) CircularProgressIndicator(Modifier.padding(start = 8.dp).size(20.dp), strokeWidth = 2.dp)
        TextButton(onClick = onSearch) { Text("搜索") }
    }
}

@Composable
private fun Seg(keys: List<String>, selected: String, labels: List<String>, onSelect: (String) -> Unit) = ScrollTabs(keys.zip(labels), selected, onSelect)

@Composable
private fun Statuses(selected: String, onSelect: (String) -> Unit) = ScrollTabs(listOf("all" to "全部", "1" to "启用", "0" to "停用"), selected, onSelect)

@Composable
private fun UserEditorDialog(show: Boolean, editing: JSONObject?, values: MutableState<Map<String, String>>, saving: Boolean, formError: MutableState<String?>, onShow: (Boolean) -> Unit, onSubmit: () -> Unit) {
    FormDialog(show, if (editing == null) "新增员工" else "编辑员工", saving, { onShow(false) }, onSubmit) {
        listOf("username" to "登录账号", "real_name" to "姓名", "phone" to "电话", "password" to if (editing == null) "初始密码（至少 6 位）" else "新密码（留空不修改）").forEach { (key, label) ->
            AppTextField(label, values.value[key] ?: "", { values.value = values.value + (key to it) })
        }
        SelectField("角色", listOf("admin", "manager", "inspector", "worker").map { it to roleText(it) }, values.value["role"] ?: "worker", { values.value = values.value + ("role" to it) })
        SelectField("状态", listOf("1" to "启用", "0" to "停用"), values.value["status"] ?: "1", { values.value = values.value + ("status" to it) })
        ApiErrorText(formError.value)
    }
}

// Processes as cards; admins and managers open one to edit.
@Composable
private fun ProcessTable(rows: List<JSONObject>, loading: Boolean, error: String?, role: String, onEdit: (JSONObject) -> Unit) {
    when {
        error != null -> ApiErrorText(error)
        loading && rows.isEmpty() -> LoadingView()
        rows.isEmpty() -> EmptyView("暂无工序")
        else -> rows.forEach { row ->
            CardBox(onClick = if (role == "admin" || role == "manager") ({ onEdit(row) }) else null) {
                Text(row.s("name"), color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                Text(listOf(row.s("code"), row.s("short_name"), row.s("standard_text")).filter { it.isNotBlank() }.joinToString(" · "), color = Muted, fontSize = 11.sp)
            }
        }
    }
}

@Composable
private fun ProcessEditorDialog(show: Boolean, editing: JSONObject?, values: MutableState<Map<String, String>>, saving: Boolean, formError: MutableState<String?>, onSubmit: () -> Unit, onShow: (Boolean) -> Unit) {
    FormDialog(show, if (editing == null) "新增工序" else "编辑工序", saving, { onShow(false) }, onSubmit) {
        SelectField("母类", listOf("suzhuang_workshop" to "组装", "suqin_workshop" to "塑料"), values.value["process_type"] ?: "suzhuang_workshop", { values.value = values.value + ("process_type" to it) })
        listOf("name" to "工序名称", "short_name" to "简称", "code" to "代码", "sort_order" to "排序", "standard_text" to "标准说明", "remark" to "备注").forEach { (key, label) ->
            AppTextField(label, values.value[key] ?: "", { values.value = values.value + (key to it) })
        }
        ApiErrorText(formError.value)
    }
}

// A null row opens an empty process of the default type.
private fun openProcessEditor(editing: MutableState<JSONObject?>, values: MutableState<Map<String, String>>, formError: MutableState<String?>, showEditor: MutableState<Boolean>, row: JSONObject?) {
    editing.value = row
    values.value = row?.let { processToText(it) } ?: emptyProcess()
    formError.value = null
    showEditor.value = true
}
