/*
 * Builds a table-maintenance screen: it loads the table list from "data_tools/tables", lets the
 * user pick tables, and backs up or clears the picked ones. The selection, busy flag, error text
 * and dialog flag are remembered states handed to the list content, to the backup-location
 * callback and to the clear action, which all read or write them. Backup goes through the system
 * create-document picker, whose chosen location is passed to BackupLocationPicked. Clearing takes
 * two steps: the header button only raises showClear, and ClearTablesClick is handed to
 * ConfirmDialog as its confirm action.
 */
package com.elrirex.mes.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elrirex.mes.data.a
import com.elrirex.mes.data.i
import com.elrirex.mes.data.s
import com.elrirex.mes.data.stringList
import com.elrirex.mes.ui.components.ApiErrorText
import com.elrirex.mes.ui.components.CardBox
import com.elrirex.mes.ui.components.ConfirmDialog
import com.elrirex.mes.ui.components.ErrorView
import com.elrirex.mes.ui.components.LoadingView
import com.elrirex.mes.ui.components.rememberApi
import com.elrirex.mes.ui.theme.grayMuted
import com.elrirex.mes.ui.theme.greenPrimary
import com.elrirex.mes.ui.theme.pageBg
import com.elrirex.mes.ui.theme.redAlert
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 数据工具：列出数据表，备份所选的表到用户选的文件，确认后清空所选的表 */
@Composable
fun DataToolsScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds table names, matched against each row's "table" field; being a Set, a name can appear
    // only once.
    val selected = remember { mutableStateOf<Set<String>>(emptySet()) }
    // While true, both action buttons are disabled and a progress bar is shown.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val showClear = remember { mutableStateOf(false) }
    val api = rememberApi("data_tools/tables")
    // The launcher only asks for a JSON document location; the suggested file name is supplied at
    // launch time by the backup button.
    val backupLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
        BackupLocationPicked(scope, busy, error, context, selected),
    )

    Box(Modifier.fillMaxSize().background(pageBg)) {
        // Loading is checked before error, and the table list is built only when neither applies.
        when {
            api.state.loading -> LoadingView()
            api.state.error != null -> ErrorView(api.state.error ?: "加载失败", api.refresh)
            else -> LazyColumn(
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = DataToolsListContent(
                    api.state.data.a("tables"), selected, busy, backupLauncher, showClear, error,
                    api.state.data.stringList("protected"),
                ),
            )
        }
    }
    // The count here is the size of the selection itself, while the header counts only the
    // selected names found in the current table list.
    ConfirmDialog(
        showClear.value,
        "清空确认",
        "确定清空所选的 ${selected.value.size} 个表吗？清空后不可恢复。",
        "清空",
        ClearTablesClick(scope, showClear, busy, error, selected, api, context),
        HideClearDialog(showClear),
    )
}

/** 操作区：已选数量，备份 / 清空按钮，进度与错误 */
@Composable
internal fun DataToolsHeaderItem(
    tables: List<JSONObject>,
    selected: MutableState<Set<String>>,
    busy: MutableState<Boolean>,
    backupLauncher: ManagedActivityResultLauncher<String, Uri?>,
    showClear: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // Example: two selected tables with rows 10 and 25 give "已选 2 个表，共 35 行"; a selected name
    // missing from tables is not counted.
    val picked = tables.filter { it.s("table") in selected.value }
    // Both buttons share this flag, so nothing can start while an operation runs or when the
    // selection is empty.
    val enabled = !busy.value && selected.value.isNotEmpty()
    CardBox {
        Text("已选 ${picked.size} 个表，共 ${picked.sumOf { it.i("rows") }} 行", fontSize = 13.sp)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = { backupLauncher.launch("mes_backup_" + SimpleDateFormat("yyyyMMdd_HHmm", Locale.CHINA).format(Date()) + ".json") },
                enabled = enabled,
                colors = ButtonDefaults.buttonColors(containerColor = greenPrimary),
            ) { Text("备份所选") }
            Button(
                onClick = { showClear.value = true },
                enabled = enabled,
                colors = ButtonDefaults.buttonColors(containerColor = redAlert),
            ) { Text("清空所选") }
        }
        // Rendered inside the card, under the buttons, for as long as busy stays true.
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth(), color = greenPrimary)
        ApiErrorText(error.value)
    }
}

@Composable
internal fun DataToolsSummaryItem(tables: List<JSONObject>) {
    // Totals cover every listed table, not just the selected ones.
    Text("共 ${tables.size} 个表，${tables.sumOf { it.i("rows") }} 行数据，点选要操作的表", color = grayMuted, fontSize = 12.sp)
}

@Composable
internal fun DataToolsFooterItem() {
    Text("清空后数据不可恢复，请先备份；受保护的表不能选择。", color = grayMuted, fontSize = 11.sp)
}

/** 点选 / 取消一张表；受保护的表不能选 */
internal class DataToolToggleClick(
    private val prot: Boolean,
    private val sel: Boolean,
    private val name: String,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Clicks on protected tables do nothing, so this path never adds them to the selection.
        if (prot) return
        // Toggles by the sel flag captured when this object was made, and assigns a new Set rather
        // than mutating the old one, so the state change is observed and recomposes.
        selected.value = if (sel) selected.value - name else selected.value + name
    }
}

/** 字节数的文字：B / KB / MB */
internal fun sizeText(size: Int): String = when {
    // Examples: 512 gives "512 B", 1536 gives 1536 / 1024 = 1.5, "1.5 KB", 1024 itself gives "1.0
    // KB", and 3145728 gives "3.0 MB".
    size < 1024 -> "$size B"
    size < 1024 * 1024 -> String.format(Locale.CHINA, "%.1f KB", size / 1024.0)
    else -> String.format(Locale.CHINA, "%.1f MB", size / 1024.0 / 1024.0)
}
