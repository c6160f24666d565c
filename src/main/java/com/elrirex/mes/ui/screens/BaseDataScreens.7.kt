package com.elrirex.mes.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elrirex.mes.data.i
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.ApiController
import com.elrirex.mes.ui.components.onIo
import com.elrirex.mes.ui.components.readable
import com.elrirex.mes.ui.components.toastShort
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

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

    // A null row opens the editor for a new employee with default form values.
    fun openEditor(editing: MutableState<JSONObject?>, values: MutableState<Map<String, String>>, formError: MutableState<String?>, showEditor: MutableState<Boolean>, row: JSONObject?) {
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

    fun submit(scope: CoroutineScope, editing: MutableState<JSONObject?>, values: MutableState<Map<String, String>>, saving: MutableState<Boolean>, formError: MutableState<String?>, api: ApiController, context: Context, showEditor: MutableState<Boolean>) {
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
        // On failure the editor stays open with the error shown. Only on success is it closed, the
        // lists refreshed and a toast shown.
        scope.launch {
            val result = runCatching { onIo { postJson("/api/users", body) } }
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

    Page(api, padding) {
        Header("员工与账号", "账号、角色、组别等维护入口。")
        Search(keyword, "搜索姓名/账号/手机号") {}
        Row(Modifier.padding(bottom = 12.dp).clickable { openEditor(editing, values, formError, showEditor, null) }, horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) { Text("职能角色", color = Ink, fontSize = 12.sp, fontWeight = FontWeight.Bold); Button(onClick = { openEditor(editing, values, formError, showEditor, null) }, colors = ButtonDefaults.buttonColors(containerColor = Green), shape = RoundedCornerShape(8.dp), contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)) { Text("+ 新增员工", fontSize = 12.sp) } }; RolePanel()
    }
    // Only the "admin" role may save. Other roles get the message in the form and no request is
    // sent.
    UserEditorDialog(showEditor.value, editing.value, values, saving.value, formError, { show -> showEditor.value = show }) onSubmit@{
        if (user.role != "admin") {
            formError.value = "仅系统管理员可维护员工账号"
            return@onSubmit
        }
        submit(scope, editing, values, saving, formError, api, context, showEditor)
    }
}

@Composable
internal fun RolePanel() {
    card {
        Section("职能权限")
        roles.forEachIndexed { index, role ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 9.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(role.first, color = Ink, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                Text(role.second, color = Muted, fontSize = 11.sp, modifier = Modifier.width(238.dp))
            }
            // Draws a divider between rows but not after the last one.
            if (index != roles.lastIndex) FormDivider()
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
        ProcessTable(rows.value, loading.value, loadError.value, user.role) { row -> openEditor(editing, values, formError, showEditor, row) }
    }
    ProcessEditorDialog(showEditor.value, editing.value, values, saving.value, formError) { show -> showEditor.value = show }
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
