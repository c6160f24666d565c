/*
 * Runs the order import screen. The order text comes from typing or from a picked document, a
 * default routing is chosen, and parseAndPreview posts the text to orders/import: first with
 * commit 0 to fill the preview and problem lists, then with commit 1 to create the orders. All
 * state lives in remembered MutableState holders created in OrderImportScreen. These holders are
 * passed by reference to the small action classes and item builders, so every writer changes the
 * same values the list reads on the next recomposition. The import button stays disabled until a
 * preview exists, and busyState disables both buttons while a request runs.
 */
package com.elrirex.mes.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elrirex.mes.data.Api
import com.elrirex.mes.data.a
import com.elrirex.mes.data.d
import com.elrirex.mes.data.i
import com.elrirex.mes.data.s
import com.elrirex.mes.data.stringList
import com.elrirex.mes.ui.components.ApiErrorText
import com.elrirex.mes.ui.components.CardBox
import com.elrirex.mes.ui.components.SectionTitle
import com.elrirex.mes.ui.components.readable
import com.elrirex.mes.ui.components.rememberApi
import com.elrirex.mes.ui.components.toastShort
import com.elrirex.mes.ui.theme.grayMuted
import com.elrirex.mes.ui.theme.greenPrimary
import com.elrirex.mes.ui.theme.redAlert
import com.elrirex.mes.util.qty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** 订单导入：粘贴或选文件载入订单文本，选默认工艺路线，解析预览（含问题行），确认导入为工单。 */
@Composable
fun OrderImportScreen() {
    // The context is used both to read the picked document and to show the import toast.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each state is remembered, so it survives recomposition but starts empty again when the
    // screen leaves composition.
    val textState = remember { mutableStateOf("") }
    // The preview holds the items of the last successful preview, while the problems list keeps
    // the server's problem lines even after a commit.
    val previewState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val problemsState = remember { mutableStateOf<List<String>>(emptyList()) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val busyState = remember { mutableStateOf(false) }
    // The routing id starts blank and is sent unchanged, so a blank value reaches the server when
    // no routing was picked.
    val routingIdState = remember { mutableStateOf("") }
    val optionsApi = rememberApi("options")
    // The picked file's text replaces the field's, through the same change action as typing.
    val fileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val file = uri?.let { context.readUri(it) } ?: return@rememberLauncherForActivityResult
        // Only the first part of the read result is turned into text, and a leading byte-order
        // mark is removed so it is not sent as part of the first line.
        OrderImportTextChangeAction(textState, previewState, problemsState)(String(file.first).removePrefix("\uFEFF"))
    }
    // These values are read once per composition, so button labels, section titles and item lists
    // all show the same snapshot.
    val preview = previewState.value
    val problems = problemsState.value
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each item builder is a fresh object invoked with the item scope as its receiver.
        item { OrderImportRoutingItem(optionsApi, routingIdState)(this) }
        item { OrderImportTextFieldItem(textState, previewState, problemsState)(this) }
        item { OrderImportButtonsItem(fileLauncher, textState, previewState, problemsState, errorState)(this) }
        item { ApiErrorText(errorState.value) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = OrderImportParseAction(scope, textState, errorState, busyState, routingIdState, previewState, context, problemsState),
                    enabled = !busyState.value,
                    modifier = Modifier.weight(1f),
                ) { Text("解析预览") }
                // Import re-sends the current text, not the preview items, so the server parses it
                // again and any edit made after the preview is what gets imported.
                Button(
                    onClick = { parseAndPreview(scope, textState, errorState, busyState, routingIdState, previewState, context, problemsState, true) },
                    enabled = !busyState.value && preview.isNotEmpty(),
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = greenPrimary),
                ) { Text("导入 ${preview.size} 条") }
            }
        }
        // Problem lines are plain strings from the server and are not counted in the import
        // button's total.
        if (problems.isNotEmpty()) {
            item { SectionTitle("问题（${problems.size} 行，不导入）") }
            items(problems) { Text(it, color = redAlert, fontSize = 13.sp) }
        }
        if (preview.isNotEmpty()) {
            item { SectionTitle("预览（${preview.size} 条）") }
            // No key is given, so preview cards are tracked by position.
            items(preview) { o ->
                CardBox {
                    Text("第${o.i("line")}行 · ${o.s("customer_name")} · ${o.s("customer_order_no")}", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Text("${o.s("product_name")} / ${o.s("model")} · ${qty(o.d("quantity"))} ${o.s("unit")} · 交期 ${o.s("due_date")}", fontSize = 13.sp)
                    // A blank routing name shows the unassigned placeholder, and the remark suffix
                    // is added only when the remark is not blank.
                    Text(
                        "工艺路线：${o.s("routing_name").ifBlank { "未指定" }}" + o.s("remark").let { if (it.isBlank()) "" else " · 备注：$it" },
                        color = grayMuted, fontSize = 12.sp,
                    )
                }
            }
        }
    }
}

/**
 * 把文本和默认工艺路线交给服务器解析（orders/import）：commit = false 只预览，true 按同一解析创建工单；
 * 有问题的行列入 problems，不导入。导入后清空文本与预览，只留下未导入的问题行。
 */
internal fun parseAndPreview(
    scope: CoroutineScope,
    textState: MutableState<String>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
    routingIdState: MutableState<String>,
    previewState: MutableState<List<JSONObject>>,
    context: Context,
    problemsState: MutableState<List<String>>,
    commit: Boolean,
) {
    // Busy is raised before the launch so both buttons disable at once.
    busyState.value = true
    // The previous error is cleared so a stale message does not sit beside a new result.
    errorState.value = null
    // The body takes text and routing as they are at the tap; later edits do not change this
    // request.
    val body = JSONObject().put("text", textState.value).put("routing_id", routingIdState.value).put("commit", if (commit) 1 else 0)
    scope.launch {
        // The post runs inside withContextIo, and its outcome is handled as success or failure
        // below.
        withContextIo { Api.post("orders/import", body) }
            .onSuccess { data ->
                problemsState.value = data.stringList("problems")
                if (commit) {
                    // Clearing text and preview disables the import button, which needs a
                    // non-empty preview, so a second tap cannot import the same text again.
                    textState.value = ""
                    previewState.value = emptyList()
                    toastShort(context, "已导入 ${data.i("created")} 个工单")
                } else {
                    // A new preview replaces the previous list entirely.
                    previewState.value = data.a("items")
                }
            }
            .onFailure { errorState.value = it.readable() }
        // Busy is reset after either outcome, inside the coroutine, so the buttons stay disabled
        // for the whole request.
        busyState.value = false
    }
}

/**
 * Callers need only the launcher; the pick itself happens in OrderImportPickFileAction.
 */
internal fun pickOrderImportFile(fileLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>) = OrderImportPickFileAction(fileLauncher)()

/**
 * The label gives the column order of each line; the last two columns are optional.
 */
@Composable
internal fun orderImportTextFieldLabel() = Text("订单文本（每行一单：客户, 客户单号, 型号, 数量, 交期[, 工艺路线, 备注]）")

@Composable
internal fun orderImportFileButtonLabel() = Text("选择文件")

@Composable
internal fun orderImportResetButtonLabel() = Text("清空")
