package com.elrirex.mes.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elrirex.mes.data.Api
import com.elrirex.mes.data.Session
import com.elrirex.mes.data.b
import com.elrirex.mes.data.i
import com.elrirex.mes.data.o
import com.elrirex.mes.data.objects
import com.elrirex.mes.data.s
import com.elrirex.mes.data.stringList
import com.elrirex.mes.ui.components.ApiErrorText
import com.elrirex.mes.ui.components.readable
import com.elrirex.mes.ui.theme.GreenPrimary
import com.elrirex.mes.ui.theme.GrayMuted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * 登录；服务器要求选择部门（老板账号）时先弹出部门选择，选定后带 deptId 再登录。
 */
fun doLogin(
    scope: CoroutineScope,
    username: MutableState<String>,
    password: MutableState<String>,
    error: MutableState<String?>,
    server: MutableState<String>,
    loading: MutableState<Boolean>,
    onLoggedIn: (String) -> Unit,
    deptChoices: MutableState<List<Pair<Int, String>>>,
    showDeptPicker: MutableState<Boolean>,
    deptId: Int? = null,
) {
    val base = Api.normalizeBase(server.value)
    server.value = base
    Session.saveBaseUrl(base)
    error.value = null
    loading.value = true
    scope.launch {
        val result = withContext(Dispatchers.IO) { loginRequest(base, username.value.trim(), password.value, deptId) }
        loading.value = false
        result.onSuccess { d ->
            val departments = d.optJSONArray("departments") ?: JSONArray()
            if (d.b("need_dept")) {
                deptChoices.value = departments.objects().map { it.i("id") to it.s("name") }
                showDeptPicker.value = true
                return@onSuccess
            }
            Session.saveLogin(
                d.s("token"), base, d.o("user"), d.stringList("permissions"),
                (d.optJSONArray("nav") ?: JSONArray()).toString(),
                d.optJSONObject("dept"), departments.toString(), d.b("is_boss"),
            )
            onLoggedIn(d.s("token"))
        }.onFailure { error.value = it.readable() }
    }
}

@Composable
fun LoginScreen(onLoggedIn: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val username = remember { mutableStateOf(Session.userName) }
    val password = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val server = remember { mutableStateOf(Session.baseUrl) }
    val loading = remember { mutableStateOf(false) }
    val deptChoices = remember { mutableStateOf<List<Pair<Int, String>>>(emptyList()) }
    val showDeptPicker = remember { mutableStateOf(false) }
    val showServer = remember { mutableStateOf(false) }
    val showServerPrompt = remember { mutableStateOf(false) }
    val serverPassword = remember { mutableStateOf("") }
    val serverError = remember { mutableStateOf<String?>(null) }

    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("曲轴加工 MES", color = GreenPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(username.value, { username.value = it }, Modifier.fillMaxWidth(), label = { Text("账号") }, singleLine = true)
        OutlinedTextField(
            password.value, { password.value = it }, Modifier.fillMaxWidth(), label = { Text("密码") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        if (showServer.value) {
            OutlinedTextField(server.value, { server.value = it }, Modifier.fillMaxWidth(), label = { Text("服务器地址") }, singleLine = true)
        }
        ApiErrorText(error.value)
        Button(
            onClick = { doLogin(scope, username, password, error, server, loading, onLoggedIn, deptChoices, showDeptPicker) },
            enabled = !loading.value,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (loading.value) "登录中…" else "登录") }
        TextButton(onClick = { serverPassword.value = ""; serverError.value = null; showServerPrompt.value = true }) {
            Text("服务器设置", color = GrayMuted)
        }
    }

    if (showServerPrompt.value) {
        AlertDialog(
            onDismissRequest = HideServerPromptAction(showServerPrompt),
            title = { Text("服务器设置") },
            text = {
                Column {
                    OutlinedTextField(
                        serverPassword.value, ServerPasswordChangeAction(serverPassword), label = { Text("服务器密码") }, singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                    )
                    ApiErrorText(serverError.value)
                }
            },
            confirmButton = { TextButton(onClick = ServerPasswordCheckAction(serverPassword, showServer, showServerPrompt, serverError)) { Text("确定") } },
            dismissButton = { TextButton(onClick = HideServerPromptAction(showServerPrompt)) { Text("取消") } },
        )
    }

    if (showDeptPicker.value) {
        AlertDialog(
            onDismissRequest = DismissDeptPickerAction(showDeptPicker),
            title = { Text("选择部门") },
            text = {
                Column {
                    deptChoices.value.forEach { (id, name) ->
                        Text(
                            name,
                            Modifier.fillMaxWidth().clickable(
                                onClick = DeptSelectedLoginAction(id, showDeptPicker, scope, username, password, error, server, loading, onLoggedIn, deptChoices),
                            ).padding(vertical = 12.dp),
                            fontSize = 15.sp,
                        )
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = DismissDeptPickerAction(showDeptPicker)) { Text("取消") } },
        )
    }
}
