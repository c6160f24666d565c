/*
 * Looks up a scanned or typed work-order code and shows the matching current step as the main
 * card, with the order's other steps listed below. lookup sends the trimmed code to tasks/scan and
 * stores either the returned object or a readable error. The cards share the startTask and
 * reportTask states with StartTaskDialog and ReportDialog, and each dialog is given lookup as its
 * callback.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elrirex.mes.data.Api
import com.elrirex.mes.data.Session
import com.elrirex.mes.data.a
import com.elrirex.mes.data.i
import com.elrirex.mes.data.o
import com.elrirex.mes.ui.components.ApiErrorText
import com.elrirex.mes.ui.components.AppTextField
import com.elrirex.mes.ui.components.CardBox
import com.elrirex.mes.ui.components.EmptyView
import com.elrirex.mes.ui.components.LoadingView
import com.elrirex.mes.ui.components.SectionTitle
import com.elrirex.mes.ui.components.readable
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 扫码报工：扫到（或输入）的工单号找到当前工序（“工单号-道序”指定某道），显示其卡片（首检、开始加工、选择数量）
 * 和本工单其他工序（质检报工、开始、报工）。
 */
@Composable
fun ScanReportScreen(onOpenModule: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val code = remember { mutableStateOf("") }
    val result = remember { mutableStateOf<JSONObject?>(null) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val startTask = remember { mutableStateOf<JSONObject?>(null) }
    val reportTask = remember { mutableStateOf<JSONObject?>(null) }
    // Computed once per composition from Session, then passed to every card.
    val canQuality = Session.isManager() || Session.isInspector()
    // Sets loading before the request starts, so the list switches to LoadingView and the query
    // button is disabled.
    val lookup: () -> Unit = {
        loading.value = true
        error.value = null
        scope.launch {
            // Spaces around a scanned or typed code are trimmed before it is sent.
            val r = withContextIo { Api.get("tasks/scan", mapOf("code" to code.value.trim())) }
            loading.value = false
            // A failure also clears the old result, so no stale card stays behind the error.
            r.onSuccess { result.value = it }.onFailure { result.value = null; error.value = readable(it) }
        }
    }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { AppTextField("扫码 / 输入工单号", code.value, { code.value = it }) }
            // The button stays disabled while a lookup runs, so lookups never overlap.
            Button(onClick = lookup, enabled = !loading.value) { Text("查询") }
        }
        val found = result.value
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // loading is checked first, then error, then an empty prompt when nothing has been
            // found yet.
            when {
                loading.value -> item { LoadingView() }
                error.value != null -> item { ApiErrorText(error.value) }
                found == null -> item { EmptyView("扫描工单二维码或输入工单号（如 WO250301，指定工序如 WO250301-2）") }
                else -> {
                    // The step the lookup resolved to, drawn as the main card.
                    val current = found.o("current")
                    item { ScanReportItemContent(current, canQuality, onOpenModule, startTask, reportTask) }
                    // The current step is left out of the other list by matching id.
                    val others = found.a("items").filter { it.i("id") != current.i("id") }
                    if (others.isNotEmpty()) item { SectionTitle("本工单其他工序") }
                    // Rows are keyed by step id, so each card keeps its identity across lookups.
                    items(others, key = { it.i("id") }) { row ->
                        CardBox { ScanReportRowContent(row, row.i("is_outsource") == 1, canQuality, onOpenModule, startTask, reportTask) }
                    }
                }
            }
        }
    }
    // Both dialogs are composed outside the list, and they read startTask and reportTask to decide
    // what to show.
    StartTaskDialog(startTask) { lookup() }
    ReportDialog(reportTask) { lookup() }
}
