/*
 * Renders an account block inside a lazy list: one row of account buttons and one muted row with
 * the app version and an update-check button. The buttons perform no work themselves; they only
 * write into the MutableState objects the caller passes in, so any code observing those states
 * reacts. The update check is handed off to onCheckUpdate.
 */
package com.elrirex.mes.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elrirex.mes.data.AppUpdate
import com.elrirex.mes.data.Session
import com.elrirex.mes.ui.theme.GrayMuted
import kotlin.Pair

/**
 * "退出 / 改密码 / 切换部门"三个动作按钮 + 版本号行.
 */
internal class AccountSection(
    private val showLogoutState: MutableState<Boolean>,
    private val oldPwdState: MutableState<String>,
    private val newPwdState: MutableState<String>,
    private val newPwd2State: MutableState<String>,
    private val showPasswordState: MutableState<Boolean>,
    private val deptOptionsState: MutableState<List<Pair<Int, String>>>,
    private val showDeptSwitchState: MutableState<Boolean>,
    private val onCheckUpdate: () -> Unit,
) {
    /**
     * As a LazyItemScope extension, this can only be called from inside a lazy list item block.
     */
    @Composable
    fun LazyItemScope.Content() {
        Column(modifier = Modifier.padding(start = 10.dp, top = 12.dp, bottom = 24.dp)) {
            // 行1：退出 + 改密码 + (老板才显示) 切换部门
            Row {
                TextButton(onRequestLogout, content = { Text("退出") })
                TextButton(
                    onRequestChangePassword,
                    content = { Text("修改密码") },
                )
                // The switch-department button is composed only while Session.isBoss is true.
                if (Session.isBoss) {
                    TextButton(
                        onRequestSwitchDept,
                        content = { Text("切换部门") },
                    )
                }
            }
            // 行2（弱化）：版本号 + 检查更新
            Row(
                modifier = Modifier.padding(start = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The context is read during composition so AppUpdate.versionName can resolve the
                // version string.
                val ctx = LocalContext.current
                Text(
                    "版本 v${AppUpdate.versionName(ctx)}",
                    color = GrayMuted,
                    fontSize = 11.sp,
                )
                TextButton(onCheckUpdate, content = { Text("检查更新") })
            }
        }
    }

    /**
     * These handlers are built once per instance at construction, so each recomposition reuses the
     * same lambdas.
     */
    private val onRequestLogout: () -> Unit = { showLogoutState.value = true }
    /**
     * The three password fields are cleared before the show flag is set, so the password form
     * opens empty rather than with earlier input.
     */
    private val onRequestChangePassword: () -> Unit = {
        oldPwdState.value = ""; newPwdState.value = ""; newPwd2State.value = ""; showPasswordState.value = true
    }
    /**
     * Options are fetched from Session on every click, and before the show flag is set, so the
     * list matches the session at that moment.
     */
    private val onRequestSwitchDept: () -> Unit = {
        deptOptionsState.value = Session.deptOptions()
        showDeptSwitchState.value = true
    }
}
