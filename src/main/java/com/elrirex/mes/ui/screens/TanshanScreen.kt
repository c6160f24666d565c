package com.elrirex.mes.ui.screens

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elrirex.mes.data.Api
import com.elrirex.mes.data.a
import com.elrirex.mes.data.i
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.ApiController
import com.elrirex.mes.ui.components.ApiErrorText
import com.elrirex.mes.ui.components.AppTextField
import com.elrirex.mes.ui.components.CardBox
import com.elrirex.mes.ui.components.ConfirmDialog
import com.elrirex.mes.ui.components.EmptyView
import com.elrirex.mes.ui.components.ErrorView
import com.elrirex.mes.ui.components.FormDialog
import com.elrirex.mes.ui.components.KVRow
import com.elrirex.mes.ui.components.LoadingView
import com.elrirex.mes.ui.components.SelectField
import com.elrirex.mes.ui.components.readable
import com.elrirex.mes.ui.components.rememberApi
import com.elrirex.mes.ui.components.toastShort
import com.elrirex.mes.ui.theme.blueInfo
import com.elrirex.mes.ui.theme.grayMuted
import com.elrirex.mes.ui.theme.greenPrimary
import com.elrirex.mes.ui.theme.pageBg
import com.elrirex.mes.ui.theme.redAlert
import kotlinx.coroutines.launch
import org.json.JSONObject

/** 探伤报告的状态（值即显示文字） */
private val tanshanStatuses = listOf("待检", "合格", "不合格").map { it to it }

/** 探伤报告状态 → StatusBadge 的颜色键 */
internal fun tanshanStatusKey(status: String): String = when (status) {
    "合格" -> "done"
    "不合格" -> "scrap"
    else -> "pending"
}

/** 探伤报告：选 XML 文件、填写信息后上传；列表点开看详情，可查看内容、编辑信息、删除 */
@Composable
fun TanshanScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = rememberApi("tanshan")
    val archiveNo = remember { mutableStateOf("") }
    val productName = remember { mutableStateOf("") }
    val model = remember { mutableStateOf("") }
    val customerName = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("待检") }
    val remark = remember { mutableStateOf("") }
    val uploadError = remember { mutableStateOf("") }
    val pendingFile = remember { mutableStateOf<Triple<ByteArray, String, String>?>(null) }
    val pendingName = remember { mutableStateOf("") }
    val showUpload = remember { mutableStateOf(false) }
    val uploading = remember { mutableStateOf(false) }
    val detail = remember { mutableStateOf<JSONObject?>(null) }
    val editTarget = remember { mutableStateOf<JSONObject?>(null) }
    val deleteTarget = remember { mutableStateOf<JSONObject?>(null) }
    val viewTarget = remember { mutableStateOf<JSONObject?>(null) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch {
            uploadError.value = ""
            handleTanshanFile(
                context, uri, uploadError, pendingFile, pendingName,
                archiveNo, productName, model, customerName, status, remark, showUpload,
            )
        }
    }
    Box(Modifier.fillMaxSize().background(pageBg)) {
        Column(Modifier.fillMaxSize()) {
            // A file that cannot be read is reported here; upload errors show in the upload form.
            if (!showUpload.value && uploadError.value.isNotBlank()) {
                Box(Modifier.padding(horizontal = 12.dp, vertical = 4.dp)) { ApiErrorText(uploadError.value) }
            }
            when {
                api.state.loading -> LoadingView()
                api.state.error != null -> ErrorView(api.state.error ?: "加载失败", api.refresh)
                else -> {
                    val rows = api.state.data.a("items")
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        if (rows.isEmpty()) item { EmptyView("暂无探伤报告") }
                        items(rows, key = { it.i("id") }) { report ->
                            CardBox(onClick = { detail.value = report }) { TanshanReportCard(report) }
                        }
                    }
                }
            }
        }
        ExtendedFloatingActionButton(
            text = { Text("上传报告") },
            icon = { Icon(Icons.Filled.AttachFile, contentDescription = null) },
            onClick = { picker.launch(arrayOf("text/xml", "application/xml")) },
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
            containerColor = greenPrimary,
            contentColor = Color.White,
        )
    }

    val file = pendingFile.value
    if (file != null) {
        FormDialog(
            showUpload.value, "上传探伤报告", uploading.value,
            onDismiss = {
                showUpload.value = false
                uploadError.value = ""
            },
            onConfirm = {
                uploading.value = true
                scope.launch {
                    withContextIo(TanshanUploadRequest(file, archiveNo, productName, model, customerName, status, remark))
                        .onSuccess {
                            showUpload.value = false
                            pendingFile.value = null
                            toastShort(context, "已上传")
                            api.refresh()
                        }
                        .onFailure { uploadError.value = it.readable() }
                    uploading.value = false
                }
            },
        ) {
            Text("文件：${pendingName.value}", color = grayMuted, fontSize = 13.sp)
            TanshanFields(archiveNo, productName, model, customerName, status, remark)
            ApiErrorText(uploadError.value.ifBlank { null })
        }
    }

    detail.value?.let { current ->
        AlertDialog(
            onDismissRequest = ClearDetailAction(detail),
            title = { Text(current.s("file_name").ifBlank { current.s("archive_no").ifBlank { "探伤报告" } }) },
            text = {
                Column {
                    KVRow("档案号", current.s("archive_no"))
                    KVRow("产品名称", current.s("product_name"))
                    KVRow("型号", current.s("model"))
                    KVRow("客户", current.s("customer_name"))
                    KVRow("状态", current.s("status").ifBlank { "待检" })
                    KVRow("备注", current.s("remark"))
                    KVRow("上传人", current.s("uploader_name"))
                    KVRow("上传时间", current.s("created_at"))
                    ActionRow(
                        { ActionChip("查看内容", blueInfo, onClick = TanshanViewAction(current, viewTarget, detail)) },
                        {
                            ActionChip(
                                "编辑",
                                onClick = TanshanFillFormAction(current, archiveNo, productName, model, customerName, status, remark, editTarget),
                            )
                        },
                        { ActionChip("删除", redAlert, onClick = TanshanDeleteAction(current, deleteTarget, detail)) },
                    )
                }
            },
            confirmButton = { TextButton(onClick = ClearDetailAction(detail)) { Text("关闭") } },
        )
    }

    editTarget.value?.let { current ->
        FormDialog(
            true, "编辑探伤报告", false,
            onDismiss = { editTarget.value = null },
            onConfirm = TanshanSaveAction(
                scope, current, archiveNo, productName, model, customerName, status, remark, context, api, detail, editTarget,
            ),
        ) {
            TanshanFields(archiveNo, productName, model, customerName, status, remark)
        }
    }

    val target = deleteTarget.value
    ConfirmDialog(
        target != null, "删除探伤报告",
        "确定删除 ${target?.s("file_name")?.ifBlank { target.s("archive_no") }}？", "删除",
        onConfirm = {
            deleteTarget.value = null
            if (target != null) scope.launch { deleteSimpleCrudRow("tanshan", target, context, api) }
        },
        onDismiss = { deleteTarget.value = null },
    )

    viewTarget.value?.let { report ->
        FileViewerDialog(report.s("file_name"), "tanshan/${report.i("id")}/content", fileType = "xml") { viewTarget.value = null }
    }
}

/** 上传与编辑共用的六项信息 */
@Composable
private fun TanshanFields(
    archiveNo: MutableState<String>, productName: MutableState<String>, model: MutableState<String>,
    customerName: MutableState<String>, status: MutableState<String>, remark: MutableState<String>,
) {
    AppTextField("档案号", archiveNo.value, TanshanArchiveNoSetter(archiveNo))
    AppTextField("产品名称", productName.value, TanshanProductNameSetter(productName))
    AppTextField("型号", model.value, TanshanModelSetter(model))
    AppTextField("客户", customerName.value, TanshanCustomerNameSetter(customerName))
    SelectField("状态", tanshanStatuses, status.value, TanshanStatusSetter(status))
    AppTextField("备注", remark.value, TanshanRemarkSetter(remark), singleLine = false)
}

/** 保存报告信息：成功后详情换成保存后的记录，关闭编辑并刷新列表 */
internal suspend fun saveTanshanMeta(
    current: JSONObject,
    archiveNoState: MutableState<String>,
    productNameState: MutableState<String>,
    modelState: MutableState<String>,
    customerNameState: MutableState<String>,
    statusState: MutableState<String>,
    remarkState: MutableState<String>,
    context: Context,
    api: ApiController,
    detailState: MutableState<JSONObject?>,
    editTargetState: MutableState<JSONObject?>,
) {
    val body = JSONObject()
        .put("archive_no", archiveNoState.value)
        .put("product_name", productNameState.value)
        .put("model", modelState.value)
        .put("customer_name", customerNameState.value)
        .put("status", statusState.value)
        .put("remark", remarkState.value)
    withContextIo { Api.post("tanshan/${current.i("id")}", body) }
        .onFailure { toastShort(context, it.readable()) }
        .onSuccess {
            detailState.value = it
            editTargetState.value = null
            toastShort(context, "已保存")
            api.refresh()
        }
}
