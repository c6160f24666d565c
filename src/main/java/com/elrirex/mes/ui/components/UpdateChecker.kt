/*
 * Checks for a newer app release each time trigger changes to a positive value and drives a small
 * dialog flow from the result. While AppUpdate.check runs, a progress dialog shows the current
 * version. A null result gives an "up to date" notice, and a non-null result is stored in info and
 * opens the update prompt. From the prompt, AppUpdate.download writes an APK into the cache
 * directory, reporting percent progress, and AppUpdate.install is then called on it. All state
 * lives in remembered variables, so it survives recomposition but not leaving composition; a force
 * update hides every way of closing the prompt.
 */
package com.elrirex.mes.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elrirex.mes.data.AppUpdate
import com.elrirex.mes.ui.theme.grayMuted
import com.elrirex.mes.ui.theme.greenPrimary
import com.elrirex.mes.ui.theme.redAlert
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** trigger 大于 0 时检查更新并弹窗；force=true 时不可忽略。 */
@Composable
fun UpdateChecker(trigger: Int = 0) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var info by remember { mutableStateOf<AppUpdate.Info?>(null) }
    var dismissed by remember { mutableStateOf(false) }
    var downloading by remember { mutableStateOf(false) }
    var progress by remember { mutableStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }
    var upToDate by remember { mutableStateOf(false) }
    var checking by remember { mutableStateOf(false) }

    // Keyed on trigger, so each new value restarts the check and cancels one still running; the
    // default 0 skips checking on first composition.
    LaunchedEffect(trigger) {
        if (trigger <= 0) return@LaunchedEffect
        checking = true
        upToDate = false
        val found = AppUpdate.check(context)
        checking = false
        if (found != null) {
            info = found
            // Cleared so a prompt hidden earlier appears again once a later check finds an update.
            dismissed = false
        } else {
            upToDate = true
        }
    }

    val currentVersion = AppUpdate.versionName(context)

    if (upToDate) {
        AlertDialog(
            onDismissRequest = { upToDate = false },
            confirmButton = { TextButton(onClick = { upToDate = false }) { Text("确定") } },
            title = {},
            text = {
                Text("当前版本 v$currentVersion，无需更新。", fontSize = 13.sp, color = grayMuted)
            },
        )
    }

    if (checking) {
        // The empty onDismissRequest keeps this dialog open against back presses and outside taps
        // until the check ends.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = {},
            text = {
                Column {
                    LinearProgressIndicator(Modifier.fillMaxWidth(), color = greenPrimary)
                    Spacer(Modifier.height(8.dp))
                    Text("当前版本 v$currentVersion", fontSize = 12.sp, color = grayMuted)
                }
            },
        )
    }

    // Nothing below draws without a found update or after dismissal; info is kept, so only a later
    // found result can reopen the prompt.
    val current = info ?: return
    if (dismissed) return

    // Remembered per update; downloading is read when the lambda runs, so a download started later
    // still blocks closing, as does a force update.
    val onDismiss = remember(current) {
        {
            if (!current.force && !downloading) dismissed = true
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (!downloading) {
                // Setting downloading removes this button, so a second download cannot start while
                // one is running.
                TextButton(onClick = {
                    downloading = true; error = null
                    scope.launch {
                        val apk = File(context.cacheDir, "update/elrirex-mes-latest.apk")
                        // Progress updates are switched to the main dispatcher before they change
                        // Compose state; a false result re-enables the button and shows the error.
                        val ok = AppUpdate.download(current, apk) { p ->
                            withContext(Dispatchers.Main) { progress = p }
                        }
                        withContext(Dispatchers.Main) {
                            if (ok) {
                                AppUpdate.install(context, apk)
                                // 强制更新时保持弹窗
                                if (!current.force) dismissed = true
                            } else {
                                downloading = false
                                error = "下载失败，请检查网络后重试"
                            }
                        }
                    }
                }) { Text("下载并安装") }
            }
        },
        dismissButton = {
            if (!current.force && !downloading)
                TextButton(onClick = { AppUpdate.skipVersion(context, current.versionCode); dismissed = true }) { Text("跳过此版本") }
        },
        title = { Text("发现新版本 v${current.versionName}", fontSize = 16.sp) },
        text = {
            Column {
                if (current.notes.isNotBlank()) {
                    Text("更新内容：", fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(4.dp))
                    Text(current.notes, fontSize = 13.sp, color = grayMuted)
                    Spacer(Modifier.height(12.dp))
                }
                if (downloading) {
                    // progress holds a percent, so 45 becomes a fraction of 0.45 for the
                    // indicator.
                    LinearProgressIndicator(progress = { progress / 100f }, modifier = Modifier.fillMaxWidth(), color = greenPrimary)
                    Spacer(Modifier.height(6.dp))
                    Text("正在下载 $progress%", fontSize = 12.sp, color = grayMuted)
                }
                // The message stays visible until the next download attempt clears it.
                error?.let {
                    Spacer(Modifier.height(6.dp)); Text(it, fontSize = 12.sp, color = redAlert)
                }
            }
        },
    )
}
