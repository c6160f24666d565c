package com.elrirex.mes.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elrirex.mes.data.Session
import com.elrirex.mes.data.getObjectList
import com.elrirex.mes.data.getStringOrDefault
import com.elrirex.mes.ui.components.AppTextField
import com.elrirex.mes.ui.components.ApiErrorText
import com.elrirex.mes.ui.components.ConfirmDialog
import com.elrirex.mes.ui.components.ErrorView
import com.elrirex.mes.ui.components.FormDialog
import com.elrirex.mes.ui.components.LoadingView
import com.elrirex.mes.ui.components.NumberField
import com.elrirex.mes.ui.components.SearchField
import com.elrirex.mes.ui.components.SelectField
import com.elrirex.mes.ui.components.rememberApi
import com.elrirex.mes.ui.theme.grayMuted
import com.elrirex.mes.ui.theme.greenPrimary
import com.elrirex.mes.ui.theme.pageBg
import kotlinx.coroutines.launch
import org.json.JSONObject

// ==================== BOM 管理 ====================

@Composable
fun BomsScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var keyword by remember { mutableStateOf("") }
    val showEditor = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<JSONObject?>(null) }
    val bomsProductId = remember { mutableStateOf("") }
    val bomName = remember { mutableStateOf("") }
    // The default "1" matches the 启用 entry in the status SelectField below.
    val bomStatus = remember { mutableStateOf("1") }
    val bomRemark = remember { mutableStateOf("") }
    // Each line is a read-only map, so edits swap in a new map at its index. The state list then
    // sees the change and recomposes the editor.
    val itemLines = remember { mutableStateListOf<Map<String, String>>() }
    val saving = remember { mutableStateOf(false) }
    val formError = remember { mutableStateOf<String?>(null) }
    val deleteTarget = remember { mutableStateOf<JSONObject?>(null) }

    val api = rememberApi("boms", mapOf("keyword" to keyword), keyword)
    val optionsApi = rememberApi("options")
    // Both lists are rebuilt on every recomposition. They stay empty until the options call
    // returns data, so the pickers offer nothing before then.
    val productOptions = toPickerOptions(getObjectList(optionsApi.state.data, "products"), "id", "name", "model")
    val materialOptions = toPickerOptions(getObjectList(optionsApi.state.data, "materials"), "id", "name", "spec")

    Box(modifier = Modifier.fillMaxSize().background(pageBg)) {
        Column(modifier = Modifier.fillMaxSize()) {
            Box(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                SearchField(keyword, { keyword = it }, "搜索 BOM / 产品")
            }
            when {
                api.state.loading -> LoadingView()
                // The ?: only satisfies the nullable type, since the property read is not
                // smart-cast after the null check.
                api.state.error != null -> ErrorView(api.state.error ?: "加载失败") { api.refresh() }
                else -> {
                    val rows = getObjectList(api.state.data, "items")
                    LazyColumn(
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The hint and the bottom spacer can both appear, so an empty list still
                        // keeps the room under the button.
                        if (rows.isEmpty()) {
                            item { emptyHint("暂无 BOM 数据", "点击右下角 + 新增 BOM") }
                        }
                        items(rows) { row ->
                            bomsItem(
                                row,
                                itemLines,
                                scope,
                                editing,
                                bomName,
                                bomsProductId,
                                bomStatus,
                                bomRemark,
                                formError,
                                showEditor,
                                deleteTarget
                            )
                        }
                        // 底部留白，避免被悬浮按钮遮挡
                        item { Spacer(Modifier.height(80.dp)) }
                    }
                }
            }
        }
        // Only managers get the add button. The list below still renders for everyone.
        if (Session.isManager()) {
            ExtendedFloatingActionButton(
                text = { Text("新增 BOM") },
                icon = { Icon(Icons.Filled.Add, contentDescription = null) },
                onClick = {
                    openEditor(itemLines, scope, editing, bomName, bomsProductId, bomStatus,
                        bomRemark, formError, showEditor, null)
                },
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
                containerColor = greenPrimary,
                contentColor = Color.White
            )
        }
    }

    // A null editing value means a new BOM. The title and the submit path both depend on it.
    if (showEditor.value) {
        FormDialog(
            true,
            if (editing.value == null) "新增 BOM" else "编辑 BOM",
            saving.value,
            { showEditor.value = false },
            { submit(itemLines, scope, bomsProductId, formError, bomName,
                editing, bomStatus, bomRemark, saving, api, context, showEditor) }
        ) {
            PickerField("产品", bomsProductId.value, productOptions, { bomsProductId.value = it })
            AppTextField("BOM 名称", bomName.value, { bomName.value = it })
            SelectField("状态", listOf("1" to "启用", "0" to "停用"), bomStatus.value, { bomStatus.value = it })
            AppTextField("备注", bomRemark.value, { bomRemark.value = it }, singleLine = false)
            Text("物料明细", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            itemLines.forEachIndexed { index, line ->
                Column(modifier = Modifier.fillMaxWidth().background(Color(0xFFF7F8F8), RoundedCornerShape(8.dp)).padding(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("第 ${index + 1} 行", modifier = Modifier.weight(1f), color = grayMuted, fontSize = 12.sp)
                        // The index comes from this composition pass. Removing a row shifts every
                        // later row up one number.
                        IconButton(onClick = { itemLines.removeAt(index) }) {
                            Icon(Icons.Filled.Delete, contentDescription = "删除行", tint = Color(0xFFD32F2F), modifier = Modifier.size(18.dp))
                        }
                    }
                    // Adding a pair with + copies the line and overrides only this key. The other
                    // fields of the row stay as they were.
                    PickerField("物料", line["material_id"] ?: "", materialOptions, { itemLines[index] = itemLines[index] + ("material_id" to it) })
                    NumberField("单件用量", line["quantity"] ?: "", { itemLines[index] = itemLines[index] + ("quantity" to it) })
                    AppTextField("备注", line["remark"] ?: "", { itemLines[index] = itemLines[index] + ("remark" to it) })
                }
            }
            // A new line starts with no keys. Its fields render empty through the ?: "" fallbacks
            // until the user fills them.
            OutlinedButton(onClick = { itemLines.add(emptyMap()) }) {
                Icon(Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(4.dp))
                Text("新增物料行")
            }
            ApiErrorText(formError.value)
        }
    }

    // The dialog is shown whenever a row has been placed in deleteTarget. Cancelling only clears
    // it.
    deleteTarget.value?.let { target ->
        ConfirmDialog(
            true,
            "删除确认",
            "确定删除 BOM「${getStringOrDefault(target, "name")}」吗？",
            "删除",
            {
                // Clearing the target first closes the dialog before the delete runs. The lambda
                // keeps its own reference to the row, so nothing is lost.
                deleteTarget.value = null
                scope.launch { deleteBom(target, context, api) }
            },
            { deleteTarget.value = null }
        )
    }
}
