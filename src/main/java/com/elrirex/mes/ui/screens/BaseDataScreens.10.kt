package com.elrirex.mes.ui.screens

import android.widget.Toast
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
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
import com.elrirex.mes.data.ApiClient
import com.elrirex.mes.data.Session
import com.elrirex.mes.data.getObjectList
import com.elrirex.mes.data.getStringOrDefault
import com.elrirex.mes.ui.components.ApiErrorText
import com.elrirex.mes.ui.components.AppTextField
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
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun RoutingsScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var keyword by remember { mutableStateOf("") }
    var showEditor by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<JSONObject?>(null) }
    var routingName by remember { mutableStateOf("") }
    var routingProductId by remember { mutableStateOf("") }
    var routingRemark by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var formError by remember { mutableStateOf<String?>(null) }
    var deleteTarget by remember { mutableStateOf<JSONObject?>(null) }
    // Each step is keyed by process_id, std_hours, unit_price and require_inspect
    val steps = remember { mutableStateListOf<Map<String, String>>() }
    // The keyword doubles as the refresh key, so every change to the search text loads the list
    // again.
    val api = rememberApi("routings", params = mapOf("keyword" to keyword), refreshKey = keyword)

    val optionsApi = rememberApi("options")
    val productOptions = optionsApi.state.data.getObjectList("products").toPickerOptions(valueKey = "id", labelKey = "name", secondaryKey = "model")
    val processOptions = optionsApi.state.data.getObjectList("processes").toPickerOptions(valueKey = "id", labelKey = "name", secondaryKey = "code")

    // A null row opens an empty form for a new routing; editing stays null, which later picks POST
    // over PUT.
    fun openEditor(row: JSONObject?) {
        editing = row
        routingName = row?.getStringOrDefault("name") ?: ""
        routingProductId = row?.getStringOrDefault("product_id") ?: ""
        routingRemark = row?.getStringOrDefault("remark") ?: ""
        // Cleared first so steps from a previously opened routing never carry into this form.
        steps.clear()
        row?.getObjectList("steps").orEmpty().forEach {
            // A missing require_inspect becomes "0" so the value is always one of the two select
            // options.
            steps.add(mapOf("process_id" to it.getStringOrDefault("process_id"), "std_hours" to it.getStringOrDefault("std_hours"), "unit_price" to it.getStringOrDefault("unit_price"), "require_inspect" to it.getStringOrDefault("require_inspect").ifEmpty { "0" }))
        }
        formError = null
        showEditor = true
    }

    fun submit() {
        if (routingName.isBlank()) { formError = "请输入路线名称"; return }
        if (routingProductId.isBlank()) { formError = "请选择适用产品"; return }
        // Rows with no process picked are ignored here and dropped from the body below. For picked
        // ids [3, "", 3], usedIds is [3, 3] with one distinct value, so the save is refused.
        val usedIds = steps.map { it["process_id"].orEmpty() }.filter { it.isNotBlank() }
        if (usedIds.isEmpty()) { formError = "至少填写一道工序"; return }
        if (usedIds.size != usedIds.distinct().size) { formError = "同一路线内工序不可重复"; return }
        // Only steps with a process chosen are checked. Hours and price must parse and be above
        // zero; text that fails to parse counts as 0 and is rejected.
        if (steps.any { it["process_id"].orEmpty().isNotBlank() && ((it["std_hours"]?.toDoubleOrNull() ?: 0.0) <= 0.0 || (it["unit_price"]?.toDoubleOrNull() ?: 0.0) <= 0.0) }) { formError = "请补齐每道工序的标准工时和单价"; return }
        saving = true; formError = null
        scope.launch {
            val body = JSONObject().apply {
                put("name", routingName.trim()); put("remark", routingRemark.trim())
                put("steps", JSONArray().apply {
                    steps.filter { it["process_id"].orEmpty().isNotBlank() }.forEach { step ->
                        put(JSONObject().apply {
                            // The form keeps every field as text; the body sends hours and price
                            // as doubles and require_inspect as a boolean that is true only for
                            // "1".
                            put("process_id", step["process_id"]); put("std_hours", step["std_hours"]?.toDoubleOrNull() ?: 0.0); put("unit_price", step["unit_price"]?.toDoubleOrNull() ?: 0.0); put("require_inspect", step["require_inspect"] == "1")
                        })
                    }
                })
            }
            // Only a create sends product_id, as an integer with 0 when the picked id does not
            // parse; an update body never carries it, so the routing's product is set only on
            // creation.
            val response = if (editing == null) { body.put("product_id", routingProductId.toIntOrNull() ?: 0); ApiClient.api("routings", "POST", body = body) } else ApiClient.api("routings/${editing!!.optInt("id")}", "PUT", body = body)
            // Reset before the result is handled, so the dialog leaves its saving state on both
            // success and failure.
            saving = false
            // On failure the dialog stays open and shows the server message; on success the list
            // is reloaded.
            response.fold({ showEditor = false; Toast.makeText(context, "已保存", Toast.LENGTH_SHORT).show(); api.refresh() }, { formError = it.message })
        }
    }

    Box(Modifier.fillMaxSize().background(pageBg)) {
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                SearchField(keyword, { keyword = it }, "搜索工艺路线 / 产品")
            }
            val state = api.state
            when {
                state.loading -> LoadingView()
                state.error != null -> ErrorView(state.error ?: "加载失败", api.refresh)
                else -> {
            val rows = state.data.getObjectList("items")
            LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (rows.isEmpty()) item { EmptyListText("") }
            items(rows) { r ->
            Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(10.dp)).padding(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(r.getStringOrDefault("name"), fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                    Text(r.getStringOrDefault("product_name"), color = grayMuted, fontSize = 12.sp)
                }
                // Edit and delete appear only for managers, the same check that guards the add
                // button.
                if (Session.isManager()) {
                    IconButton(onClick = { openEditor(r) }) { Icon(Icons.Default.Edit, null, Modifier.size(18.dp)) }
                    IconButton(onClick = { deleteTarget = r }) { Icon(Icons.Default.Delete, null, Modifier.size(18.dp)) }
                }
            }
        }
            }
            // Trailing space keeps the last row from sitting under the bottom-end add button.
            item { Spacer(Modifier.height(72.dp)) }
            }
                }
            }
        }
        if (Session.isManager()) {
            ExtendedFloatingActionButton(
                text = { Text("新增") }, icon = { Icon(Icons.Default.Add, null) },
                onClick = { openEditor(null) },
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp), containerColor = greenPrimary, contentColor = Color.White
            )
        }
    }

    if (showEditor) {
    FormDialog(visible = true, title = if (editing == null) "新增工艺路线" else "编辑工艺路线", saving = saving, onDismiss = { showEditor = false }, onConfirm = { submit() }) {
        AppTextField("路线名称", routingName, { routingName = it })
        PickerField("适用产品", routingProductId, productOptions, { routingProductId = it })
        AppTextField("备注", routingRemark, { routingRemark = it }, singleLine = false)
        Text("工序明细（按顺序）", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        steps.forEachIndexed { index, step ->
            Column(Modifier.fillMaxWidth().background(Color(0xFFF7F8F8), RoundedCornerShape(8.dp)).padding(8.dp)) {
            // Removing shifts later steps up one place; the label comes from the index, so
            // numbering and submitted order always match list position.
            Row(verticalAlignment = Alignment.CenterVertically) { Text("第 ${index + 1} 道", modifier = Modifier.weight(1f), color = grayMuted, fontSize = 12.sp); IconButton(onClick = { steps.removeAt(index) }) { Icon(Icons.Default.Delete, null) } }
            // Each step map is read-only, so an edit builds a new map and assigns it to the index;
            // that assignment is what the state list observes for recomposition.
            PickerField("工序", step["process_id"] ?: "", processOptions, { p -> steps[index] = steps[index] + ("process_id" to p) })
            NumberField("标准工时(h)", step["std_hours"] ?: "", { h -> steps[index] = steps[index] + ("std_hours" to h) })
            NumberField("工序单价", step["unit_price"] ?: "", { p -> steps[index] = steps[index] + ("unit_price" to p) })
            SelectField("是否需质检", listOf("0" to "不需要", "1" to "需要"), step["require_inspect"] ?: "0", { n -> steps[index] = steps[index] + ("require_inspect" to n) })
            }
        }
        // A new step starts blank and is ignored on save until a process is picked.
        OutlinedButton(onClick = { steps.add(mapOf("process_id" to "", "std_hours" to "", "unit_price" to "", "require_inspect" to "0")) }) { Text("添加工序") }
        ApiErrorText(formError)
    }
    }
    // The dialog is closed before the request starts; the captured target still supplies the id.
    deleteTarget?.let { target ->
        ConfirmDialog(visible = true, title = "删除确认", message = "确定删除工艺路线「${target.getStringOrDefault("name")}」吗？", confirmText = "删除", onDismiss = { deleteTarget = null }, onConfirm = {
            deleteTarget = null; scope.launch { ApiClient.api("routings/${target.optInt("id")}", "DELETE").fold({ Toast.makeText(context, "已删除", Toast.LENGTH_SHORT).show(); api.refresh() }, { Toast.makeText(context, it.message ?: "", Toast.LENGTH_SHORT).show() }) }
        })
    }
}
