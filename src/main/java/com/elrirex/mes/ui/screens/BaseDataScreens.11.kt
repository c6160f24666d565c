package com.elrirex.mes.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.elrirex.mes.data.a
import com.elrirex.mes.data.d
import com.elrirex.mes.data.i
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.ApiController
import com.elrirex.mes.ui.components.onIo
import com.elrirex.mes.ui.components.readable
import com.elrirex.mes.ui.components.toastShort
import com.elrirex.mes.util.qty
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun RoutingsScreen(session: SessionState, api: ApiController) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val routings = remember { mutableStateListOf<JSONObject>() }
    val products = remember { mutableStateListOf<JSONObject>() }
    val processes = remember { mutableStateListOf<JSONObject>() }
    val steps = remember { mutableStateListOf<Map<String, String>>() }
    var loading by rememberSaveable { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var showEditor by rememberSaveable { mutableStateOf(false) }
    var editing by remember { mutableStateOf<JSONObject?>(null) }
    var name by rememberSaveable { mutableStateOf("") }
    var productId by rememberSaveable { mutableStateOf("") }
    var remark by rememberSaveable { mutableStateOf("") }
    var saving by rememberSaveable { mutableStateOf(false) }
    var formError by remember { mutableStateOf<String?>(null) }
    var deleteTarget by remember { mutableStateOf<JSONObject?>(null) }

    suspend fun load() {
        loadList(api, loading = {loading = it}, error = {error = it}, refreshError = {error = it}, items = routings) { loadRouting() }
    }

    // Resets the form; for an existing routing its steps are fetched in the background.
    fun openEditor(row: JSONObject?) {
        // Every field is reset here so values from a previous edit never carry over.
        editing = row; name = row?.s("name") ?: ""; productId = row?.s("product_id") ?: ""; remark = row?.s("remark") ?: ""
        steps.clear(); formError = null; showEditor = true
        // Steps arrive as strings so the editor can hold them; numbers go through qty. A failed
        // fetch leaves the list empty and shows the error inside the editor. Fetched steps are
        // appended to whatever the list holds when the call returns.
        if (row != null) scope.launch { runCatching { onIo { fetchRoutingDetail(row) } }.onSuccess { it.a("steps").forEach { s -> steps += mapOf("process_id" to s.s("process_id"), "std_hours" to qty(s.d("std_hours")), "unit_price" to qty(s.d("unit_price")), "require_inspect" to s.i("require_inspect").toString()) } }.onFailure { formError = it.readable() } }
    }

    fun submit() {
        // Checks run in order and stop at the first failure, so only one message shows at a time.
        if (name.isBlank()) { formError = "工艺路线名称不能为空"; return }
        if (productId.isBlank()) { formError = "请选择适用产品"; return }
        val seq = JSONArray()
        steps.forEach { step ->
            val pid = step["process_id"]?.toIntOrNull() ?: 0
            // Rows with no chosen process, a non-numeric id or an id of zero are dropped without
            // notice. Blank or non-numeric hours and price become 0.0, and a missing inspect flag
            // becomes 0.
            if (pid > 0) seq.put(JSONObject().put("process_id", pid).put("std_hours", step["std_hours"]?.toDoubleOrNull() ?: 0.0).put("unit_price", step["unit_price"]?.toDoubleOrNull() ?: 0.0).put("require_inspect", step["require_inspect"]?.toIntOrNull() ?: 0))
        }
        // This counts only the steps kept above, so a form whose rows all lack a process is
        // rejected here.
        if (seq.length() == 0) { formError = "请至少添加一道工序"; return }
        val body = JSONObject()
        // The id is sent only when editing an existing row; a new routing goes out without one.
        editing?.let { body.put("id", it.i("id")) }; body.put("name", name).put("product_id", productId.toIntOrNull() ?: 0).put("remark", remark).put("steps", seq)
        saving = true; formError = null
        // saving is cleared before the result is checked, so the button comes back after either
        // outcome. The editor closes only on success.
        scope.launch { val result = runCatching { onIo { saveRouting(body) } }; saving = false; result.onFailure { formError = it.readable() }.onSuccess { showEditor = false; api.refresh(); toastShort(context, "工艺路线已保存") } }
    }

    ResourceListScreen("工艺路线", routings, "id", loading, error, ::load, onAdd = { openEditor(null) }) { row ->
        val active = row.s("active", "1") == "1"
        // A row without an active field counts as active.
        ResourceCard(row.s("name") ?: "未命名路线", "适用产品：${row.productLabel()}", listOf(row.s("remark") ?: "无备注", if (active) "启用" else "停用"), active, onEdit = { openEditor(row) }, onDelete = { deleteTarget = row })
    }

    // deleteTarget is cleared on both outcomes so the confirm dialog closes.
    if (deleteTarget != null) ConfirmDeleteDialog(deleteTarget?.s("name") ?: "工艺路线", onDismiss = { deleteTarget = null }) { scope.launch { runCatching{ onIo{deleteRouting(deleteTarget!!)} }.onSuccess{ deleteTarget=null; api.refresh(); toastShort(context,"已删除") }.onFailure{ formError=it.readable(); deleteTarget=null } } }

    if (showEditor) AlertDialog(
        onDismissRequest = { showEditor = false },
        title = { Text(if (editing == null) "新增工艺路线" else "编辑工艺路线") },
        text = { LazyColumn(modifier = Modifier.heightIn(max = 620.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { FormField("路线名称 *", name, { name = it }, Modifier.fillMaxWidth()) }
            item { Dropdown("适用产品 *", productId, products.optionList { it[0] }, { id -> products.optionList { it[0] }.firstOrNull { it.first == id }?.second }, { productId = it }, allowBlank = false, modifier = Modifier.fillMaxWidth()) }
            item { FormField("备注", remark, { remark = it }, Modifier.fillMaxWidth()) }
            item { Text("工艺步骤 *", style = MaterialTheme.typography.labelLarge) }
            // Rows are keyed by position. An edit swaps in a new map at index i rather than
            // changing the old one, so the state list sees the change.
            items(steps.size, key = { it }) { i -> val s=steps[i]; Column(Modifier.padding(4.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { Dropdown("工序", s["process_id"].orEmpty(), processes.optionList { it[0]+" "+it.s("process_name","") }, { id -> processes.optionList { it[0]+" "+it.s("process_name","") }.firstOrNull { it.first == id }?.second }, { steps[i] = (s + mapOf("process_id" to it)) }, allowBlank = false, modifier = Modifier.fillMaxWidth()); Row(horizontalArrangement=Arrangement.spacedBy(8.dp)) { Text("标准工时：${s["std_hours"]}"); Text("计件单价：${s["unit_price"]}") }; IconButton(onClick = { steps.removeAt(i) }) { Icon(Icons.Default.Delete, contentDescription = "移除", tint = MaterialTheme.colorScheme.error) } } }
            // A new step starts with no process, 1 hour, price 0 and no inspection. It is dropped
            // on submit unless a process is picked.
            item { Button(onClick = { steps += mapOf("process_id" to "", "std_hours" to "1", "unit_price" to "0", "require_inspect" to "0") }, modifier = Modifier.fillMaxWidth()) { Icon(Icons.Default.Add, null); Spacer(Modifier.width(6.dp)); Text("添加工序") } }
            if (formError != null) item { Text(formError!!, color = MaterialTheme.colorScheme.error) }
        } },
        confirmButton = { Button(onClick = ::submit, enabled = !saving) { if(saving) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth=2.dp) else Text("保存") } },
        dismissButton = { OutlinedButton(onClick = { showEditor = false }) { Text("取消") } }
    )
}
