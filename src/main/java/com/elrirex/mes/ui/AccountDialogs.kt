package com.elrirex.mes.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elrirex.mes.data.Api
import com.elrirex.mes.data.Session
import com.elrirex.mes.ui.components.ApiErrorText
import com.elrirex.mes.ui.components.ConfirmDialog
import com.elrirex.mes.ui.components.FormDialog
import com.elrirex.mes.ui.components.onIo
import com.elrirex.mes.ui.components.readable
import com.elrirex.mes.ui.components.toastShort
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** 抽屉“设置”里的退出登录、修改密码、切换部门弹窗；onDeptSwitched 在选定部门后刷新页面 */
@Composable
fun AccountDialogs(
    scope: CoroutineScope,
    onLoggedOut: () -> Unit,
    showLogout: MutableState<Boolean>,
    oldPwd: MutableState<String>,
    newPwd: MutableState<String>,
    newPwd2: MutableState<String>,
    showPassword: MutableState<Boolean>,
    deptOptions: MutableState<List<Pair<Int, String>>>,
    showDeptSwitch: MutableState<Boolean>,
    onDeptSwitched: () -> Unit,
) {
    val context = LocalContext.current
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    ConfirmDialog(
        showLogout.value, "退出登录", "确定退出当前账号？", "退出",
        LogoutConfirmAction(scope, showLogout, onLoggedOut), LogoutDismissAction(showLogout),
    )

    FormDialog(showPassword.value, "修改密码", saving.value, { showPassword.value = false; error.value = null }, {
        error.value = when {
            newPwd.value.length < 6 -> "新密码至少 6 位"
            newPwd.value != newPwd2.value -> "两次输入的新密码不一致"
            else -> null
        }
        if (error.value == null) {
            saving.value = true
            val body = JSONObject().put("old_password", oldPwd.value).put("new_password", newPwd.value)
            // On the main thread for the toast, whichever thread the scope resumes on.
            scope.launch {
                val result = runCatching { onIo { Api.post("auth/password", body) } }
                saving.value = false
                result.onSuccess { showPassword.value = false; toastShort(context, "密码已修改") }
                    .onFailure { error.value = it.readable() }
            }
        }
    }) {
        PasswordField("原密码", oldPwd)
        PasswordField("新密码（至少 6 位）", newPwd)
        PasswordField("确认新密码", newPwd2)
        ApiErrorText(error.value)
    }

    if (showDeptSwitch.value) {
        AlertDialog(
            onDismissRequest = { showDeptSwitch.value = false },
            title = { Text("切换部门") },
            text = {
                Column {
                    deptOptions.value.forEach { (id, name) ->
                        Text(
                            name,
                            Modifier.fillMaxWidth().clickable {
                                Session.saveDept(id, name); showDeptSwitch.value = false; onDeptSwitched()
                            }.padding(vertical = 12.dp),
                            fontSize = 15.sp,
                        )
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showDeptSwitch.value = false }) { Text("取消") } },
        )
    }
}

@Composable
private fun PasswordField(label: String, state: MutableState<String>) {
    OutlinedTextField(
        state.value, { state.value = it }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
    )
}
