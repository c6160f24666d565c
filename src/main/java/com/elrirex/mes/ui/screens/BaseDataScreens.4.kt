package com.elrirex.mes.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.elrirex.mes.data.Api
import com.elrirex.mes.data.ApiException
import com.elrirex.mes.data.Session
import com.elrirex.mes.data.a
import com.elrirex.mes.data.d
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.AppTextField
import com.elrirex.mes.ui.components.ApiErrorText
import com.elrirex.mes.ui.components.ConfirmDialog
import com.elrirex.mes.ui.components.ErrorView
import com.elrirex.mes.ui.components.FormDialog
import com.elrirex.mes.ui.components.KVRow
import com.elrirex.mes.ui.components.LoadingView
import com.elrirex.mes.ui.components.NumberField
import com.elrirex.mes.ui.components.SearchField
import com.elrirex.mes.ui.components.SelectField
import com.elrirex.mes.ui.components.rememberApi
import com.elrirex.mes.ui.theme.greenPrimary
import com.elrirex.mes.ui.theme.pageBg
import com.elrirex.mes.util.qty
import com.elrirex.mes.util.toast
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun MaterialsScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var keyword by remember { mutableStateOf("") }

    var showEditor by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<JSONObject?>(null) }
    var values by remember { mutableStateOf(mapOf<String, String>()) }
    var saving by remember { mutableStateOf(false) }
    var formError by remember { mutableStateOf<String?>(null) }
    var deleteTarget by remember { mutableStateOf<JSONObject?>(null) }

    // 库存调整（入库 / 出库）
    var adjustTarget by remember { mutableStateOf<JSONObject?>(null) }
    var adjustType by remember { mutableStateOf("in") }
    var adjustQty by remember { mutableStateOf("") }
    var adjustRemark by remember { mutableStateOf("") }
    var adjusting by remember { mutableStateOf(false) }
    var adjustError by remember { mutableStateOf<String?>(null) }

    // The keyword is passed both as a query parameter and as the third argument to rememberApi.
    val api = rememberApi(
        "materials",
        mapOf("keyword" to keyword),
        keyword,
    )

    // Opens the editor for a new material (null) or an existing one
    fun openEditor(m: JSONObject?) {
        editing = m
        // A new material starts with status "1" so the request body matches the select's default
        // even if the user never touches it. Edits copy only these keys, so "stock" is never in an
        // edit body; stock changes after creation go through the adjustment dialog.
        values = if (m == null) mapOf("status" to "1") else mapOf(
            "code" to m.s("code"),
            "name" to m.s("name"),
            "spec" to m.s("spec"),
            "unit" to m.s("unit"),
            "min_stock" to m.d("min_stock").toString(),
            "status" to m.s("status", "1"),
            "remark" to m.s("remark"),
        )
        formError = null; showEditor = true
    }

    fun submit() {
        saving = true; formError = null
        scope.launch {
            try {
                // Every field is sent as a string, numbers included. Keys the user never filled
                // are omitted rather than sent empty.
                val body = JSONObject().apply { values.forEach { (k, v) -> put(k, v) } }
                if (editing == null) Api.call("/api/materials", "POST", body)
                else Api.call("/api/materials/${editing!!.getInt("id")}", "PUT", body)
                // On failure the dialog stays open with the server message. On success it closes
                // and the list reloads from page 1.
                toast(context, "保存成功"); showEditor = false; api.page = 1; api.refresh()
            } catch (e: ApiException) { formError = e.message } finally { saving = false }
        }
    }

    Box(Modifier.fillMaxSize().background(pageBg)) {
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                SearchField(keyword, { keyword = it }, "搜索物料编号 / 名称 / 规格")
            }
            val s = api.state
            when {
                s.loading -> LoadingView()
                s.error != null -> ErrorView(s.error ?: "加载失败", api.refresh)
                else -> {
                    val items = s.data.a("items")
                    LazyColumn(
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        if (items.isEmpty()) item { EmptyHint("暂无物料") }
                        items(items) { m ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(Modifier.weight(1f)) {
                                    DataRow(
                                        title = m.s("code"),
                                        subtitle = m.s("name"),
                                        status = m.s("spec"),
                                        fields = listOf("单位" to m.s("unit"), "库存" to qty(m.d("stock"))),
                                        extra = "安全库存 ${qty(m.d("min_stock"))} ${m.s("unit")}",
                                    )
                                }
                                // Edit, stock adjustment and delete are offered only to managers,
                                // as is the add button.
                                if (Session.isManager()) {
                                    IconButton(onClick = { openEditor(m) }) { Icon(Icons.Default.Edit, "编辑", tint = greenPrimary) }
                                    // Resets every adjustment field on each open so a previous
                                    // material's type, quantity or error never carries over.
                                    TextButton(onClick = {
                                        adjustTarget = m; adjustType = "in"; adjustQty = ""
                                        adjustRemark = ""; adjustError = null
                                    }) { Text("调库存", color = greenPrimary) }
                                    IconButton(onClick = { deleteTarget = m }) { Icon(Icons.Default.Delete, "删除", tint = Color.Red) }
                                }
                            }
                        }
                        // Trailing space keeps the last row from sitting under the floating add
                        // button.
                        item { Spacer(Modifier.height(80.dp)) }
                    }
                }
            }
        }
        if (Session.isManager()) {
            ExtendedFloatingActionButton(
                onClick = { openEditor(null) },
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
                containerColor = greenPrimary, contentColor = Color.White,
                icon = { Icon(Icons.Default.Add, null) }, text = { Text("新增") })
        }
    }

    if (showEditor) {
        // Dismissing only hides the dialog. The next openEditor call replaces the values, so stale
        // input never reaches a new form.
        FormDialog(true, if (editing == null) "新增物料" else "编辑物料", saving, { showEditor = false }, { submit() }) {
            AppTextField("物料编号", values["code"] ?: "", { values = values + ("code" to it) })
            AppTextField("物料名称", values["name"] ?: "", { values = values + ("name" to it) })
            AppTextField("规格", values["spec"] ?: "", { values = values + ("spec" to it) })
            AppTextField("单位", values["unit"] ?: "", { values = values + ("unit" to it) })
            NumberField("安全库存", values["min_stock"] ?: "", { values = values + ("min_stock" to it) })
            // Opening stock can be entered only when creating a material.
            if (editing == null) NumberField("期初库存", values["stock"] ?: "", { values = values + ("stock" to it) })
            AppTextField("备注", values["remark"] ?: "", { values = values + ("remark" to it) }, singleLine = false)
            SelectField("状态", listOf("1" to "启用", "0" to "停用"), values["status"] ?: "1", { values = values + ("status" to it) })
            ApiErrorText(formError)
        }
    }

    // 入库 / 出库
    adjustTarget?.let { m ->
        FormDialog(
            open = true, title = "库存调整 · " + m.s("name"), saving = adjusting,
            onDismiss = { adjustTarget = null },
            onConfirm = {
                val qty = adjustQty.toDoubleOrNull() ?: -1.0
                if (qty <= 0) { adjustError = "请输入大于 0 的数量"; return@FormDialog }
                adjusting = true; adjustError = null
                scope.launch {
                    // Reached only after the quantity parsed as a number above 0. Blank or
                    // unparsable input maps to -1 and is rejected before any request.
                    try {
                        // "num" goes as a number, unlike the editor's string fields. "type" is
                        // always "in" or "out" from the select.
                        Api.call("/api/materials/${m.getInt("id")}/stock", "POST", JSONObject().apply {
                            put("type", adjustType); put("num", qty); put("remark", adjustRemark)
                        })
                        toast(context, if (adjustType == "in") "入库成功" else "出库成功")
                        // Clearing adjustTarget closes the dialog. On failure it stays open so the
                        // user can correct and retry.
                        adjustTarget = null; api.page = 1; api.refresh()
                    } catch (e: ApiException) { adjustError = e.message } finally { adjusting = false }
                }
            },
        ) {
            // Shows stock from the row captured when the dialog opened, which does not update
            // while the dialog is open.
            KVRow("当前库存", qty(m.d("stock")))
            SelectField("类型", listOf("in" to "入库", "out" to "出库"), adjustType, { adjustType = it })
            NumberField("数量", adjustQty, { adjustQty = it })
            AppTextField("备注", adjustRemark, { adjustRemark = it })
            ApiErrorText(adjustError)
        }
    }

    // The confirm dialog closes before the request finishes. A failure only shows a toast, and
    // unlike save the page number is kept on refresh.
    deleteTarget?.let { t ->
        ConfirmDialog(true, "删除确认", "确定删除物料「${t.s("name")}」吗？", "删除",
            { deleteTarget = null; scope.launch { try { Api.call("/api/materials/${t.getInt("id")}", "DELETE"); api.refresh() } catch (e: ApiException) { toast(context, e.message ?: "删除失败") } } },
            { deleteTarget = null })
    }
}
