/*
 * Edits which permission keys each role holds. A finished load turns the server's permissions
 * object into a working map from role to key set, and the selected role's checkboxes, grouped as
 * the server lists them, change only that local map. RolePermissionsToggle,
 * RolePermissionsSaveAction and RolePermissionsCancelAction are plain () -> Unit objects that
 * share the screen's MutableState holders. Save and Cancel both set ready to false before calling
 * api.refresh, so the list shows LoadingView until the next load refills perms.
 */
package com.elrirex.mes.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elrirex.mes.data.Api
import com.elrirex.mes.data.a
import com.elrirex.mes.data.o
import com.elrirex.mes.data.s
import com.elrirex.mes.data.stringList
import com.elrirex.mes.ui.components.ApiController
import com.elrirex.mes.ui.components.ErrorView
import com.elrirex.mes.ui.components.LoadingView
import com.elrirex.mes.ui.components.SectionTitle
import com.elrirex.mes.ui.components.readable
import com.elrirex.mes.ui.components.rememberApi
import com.elrirex.mes.ui.components.toastShort
import com.elrirex.mes.ui.theme.grayMuted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * 角色权限：选角色，勾选它的权限（按分组列出），保存或取消。
 * 服务器给 {groups: [{title, perms: {key: 名称}}], permissions: {role: [key]}}；perms 是正在改的一份，
 * ready 为 false 时等下一次读取结果重新填入（取消、保存后都这样）。
 */
@Composable
fun RolePermissionsScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = rememberApi("role_permissions")
    // The working copy, from role name to permission keys. Nothing reaches the server until Save
    // sends the whole map.
    val perms = remember { mutableStateOf<Map<String, Set<String>>>(emptyMap()) }
    // Stays empty until the first load picks a role. It also stays empty when no roles exist.
    val role = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // While this is false, the list is hidden behind LoadingView, even if data is already present.
    val ready = remember { mutableStateOf(false) }
    // data is the LaunchedEffect key, so only a new data object makes the working copy reload.
    val data = api.state.data
    // Each finished load (a new data object) refills the working copy.
    LaunchedEffect(data) {
        // A run that starts while a request is still loading changes nothing, and ready keeps its
        // value.
        if (api.state.loading) return@LaunchedEffect
        val saved = data.o("permissions")
        // Each role key becomes one map entry, and duplicate keys within a list collapse into the
        // set. For example, {"r":["a","b","a"]} gives r -> {a, b}.
        perms.value = saved.keys().asSequence().associateWith { saved.stringList(it).toSet() }
        // The selected role is kept across reloads while it still exists. Otherwise the first role
        // is chosen, or the empty string when there are no roles.
        if (role.value !in perms.value) role.value = perms.value.keys.firstOrNull().orEmpty()
        ready.value = true
    }
    when {
        // An error is checked before ready, so a failed reload shows ErrorView instead of the
        // stale list.
        api.state.error != null -> ErrorView(api.state.error.orEmpty()) { api.refresh() }
        !ready.value -> LoadingView()
        else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // One tab per role in the working map. Picking a tab only changes role, and the
            // checkboxes below then read that role's set.
            item { ScrollTabs(perms.value.keys.map { it to roleText(it) }, role.value) { role.value = it } }
            // Groups and their names come straight from the loaded data, not from perms, so they
            // appear in the server's array order.
            for (group in data.a("groups")) {
                val groupPerms = group.o("perms")
                // The permission keys of this group, used for the row count and for each row.
                val keys = groupPerms.keys().asSequence().toList()
                item { SectionTitle(group.s("title")) }
                items(keys.size, RolePermissionsItemKey({ it as String }, keys), RolePermissionsContentType(RolePermissionsDefaultContentType, keys)) {
                    RolePermissionsItemContent(keys, groupPerms, perms, role)(this, it)
                }
            }
            item { RolePermissionsButtonsItem(saving, scope, error, perms, context, api, ready)(this) }
        }
    }
}

/** Adds the key to the selected role's set, or takes it out when it is checked. */
class RolePermissionsToggle(
    private val checked: Boolean,
    private val key: String,
    private val perms: MutableState<Map<String, Set<String>>>,
    private val role: MutableState<String>
) : () -> Unit {
    /**
     * checked is the state captured when the row was drawn, so a click flips it. A role missing
     * from the map starts from an empty set.
     */
    override fun invoke() {
        val set = perms.value[role.value].orEmpty()
        // A new map is assigned instead of changing the old one, so Compose sees the change. For
        // example, with r -> {a} and unchecked key b, the result is r -> {a, b}.
        perms.value = perms.value + (role.value to if (checked) set - key else set + key)
    }
}

/**
 * The checkbox only displays the state, and the raw key is shown in small muted text under its
 * display name.
 */
fun RolePermissionsCardContent(checked: Boolean, name: String, key: String): @Composable ColumnScope.() -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The whole card toggles, so the box itself takes no clicks.
        Checkbox(checked = checked, onCheckedChange = null)
        Column {
            Text(name, fontSize = 14.sp)
            Text(key, color = grayMuted, fontSize = 11.sp)
        }
    }
}

/** Sends every role's set; on success the saved sets are read back. */
class RolePermissionsSaveAction(
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val perms: MutableState<Map<String, Set<String>>>,
    private val context: Context,
    private val api: ApiController,
    private val ready: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Every role is sent, not just the selected one. Keys are sorted, so r -> {b, a} is sent
        // as {"permissions":{"r":["a","b"]}}.
        val body = JSONObject().put("permissions", JSONObject(perms.value.mapValues { JSONArray(it.value.sorted()) }))
        // saving is set before the coroutine starts, so both buttons are disabled at once.
        saving.value = true
        // Any earlier message is cleared before the new attempt.
        error.value = null
        scope.launch {
            val result = withContextIo { Api.post("role_permissions", body) }
            // saving is reset on both success and failure.
            saving.value = false
            // On failure perms is left as it was, so the edits remain and can be saved again.
            result.exceptionOrNull()?.let { error.value = readable(it) }
            if (result.isSuccess) {
                toastShort(context, "权限已保存")
                // ready is cleared before the refresh, so LoadingView shows until the saved sets
                // are read back into perms.
                ready.value = false
                api.refresh()
            }
        }
    }
}

/** Drops the changes: the saved sets are read again. */
class RolePermissionsCancelAction(
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val context: Context,
    private val api: ApiController,
    private val ready: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // A cancel during a save is ignored.
        if (saving.value) return
        error.value = null
        // Clearing ready and then refreshing makes the LaunchedEffect refill perms from the
        // server, which drops the local edits.
        ready.value = false
        api.refresh()
    }
}

/**
 * The label switches to the in-progress text while saving is true.
 */
fun RolePermissionsSaveLabel(saving: MutableState<Boolean>): @Composable RowScope.() -> Unit = {
    Text(if (saving.value) "保存中…" else "保存")
}

val rolePermissionsCancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }
