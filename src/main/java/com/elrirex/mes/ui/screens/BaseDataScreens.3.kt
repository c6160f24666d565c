package com.elrirex.mes.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elrirex.mes.data.Session
import com.elrirex.mes.data.a
import com.elrirex.mes.data.apiPost
import com.elrirex.mes.data.d
import com.elrirex.mes.data.i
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
import com.elrirex.mes.ui.components.SimpleTabs
import com.elrirex.mes.ui.components.rememberApi
import com.elrirex.mes.ui.theme.greenPrimary
import com.elrirex.mes.ui.theme.pageBg
import com.elrirex.mes.util.qty
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun ProductsScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val keyword = remember { mutableStateOf("") }
    val partType = remember { mutableStateOf("") }
    val showEditor = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<JSONObject?>(null) }
    val values = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val saving = remember { mutableStateOf(false) }
    val formError = remember { mutableStateOf<String?>(null) }
    val deleteTarget = remember { mutableStateOf<JSONObject?>(null) }
    val adjustTarget = remember { mutableStateOf<JSONObject?>(null) }
    val adjustType = remember { mutableStateOf("in") }
    val adjustQty = remember { mutableStateOf("") }
    val adjustRemark = remember { mutableStateOf("") }
    val adjusting = remember { mutableStateOf(false) }
    val adjustError = remember { mutableStateOf<String?>(null) }

    // The third argument joins both filters with "|", so changing either one gives a different
    // key. For example, keyword "M8" with type "standard" gives "M8|standard", and with all types
    // it gives "M8|".
    val api = rememberApi(
        "products",
        mapOf("keyword" to keyword.value, "part_type" to partType.value),
        keyword.value + "|" + partType.value
    )
    val optionsApi = rememberApi("options")
    val productOptions = optionsApi.state.data.a("products").toPickerOptions("id", "name", "model")
    // Products that can be linked as shared blank or alias: everything except the one being edited
    val shareOptions = remember(productOptions, editing.value) {
        // With no product being edited, selfId is empty and the filter below keeps every option
        // with a non-empty id.
        val selfId = editing.value?.i("id")?.toString() ?: ""
        // The "0" entry matches the default that both picker fields fall back to, so an unset link
        // shows this entry.
        listOf(PickerOption("0", "\uff08\u4e0d\u8bbe\u7f6e\uff09")) + productOptions.filter { it.id != selfId }
    }

    Box(modifier = Modifier.fillMaxSize().background(pageBg)) {
        Column(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                SimpleTabs(
                    listOf(
                        "" to "\u5168\u90e8",
                        "standard" to "\u6807\u51c6\u4ef6",
                        "custom" to "\u975e\u6807\u4ef6"
                    ),
                    partType.value,
                    { partType.value = it }
                )
                Spacer(Modifier.height(6.dp))
                SearchField(
                    keyword.value,
                    { keyword.value = it },
                    "\u641c\u7d22\u7f16\u53f7 / \u540d\u79f0 / \u578b\u53f7 / \u6750\u8d28"
                )
            }
            val state = api.state
            when {
                state.loading -> LoadingView()
                // The fallback text is used only if the error reads as null on this second access.
                state.error != null -> ErrorView(state.error ?: "\u52a0\u8f7d\u5931\u8d25", api.refresh)
                else -> {
                    val rows = state.data.a("items")
                    LazyColumn(
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The empty hint is an extra item, so the footer item below is still added
                        // when there are no rows.
                        if (rows.isEmpty()) {
                            item { productsEmptyHint() }
                        }
                        items(rows) { row ->
                            productRow(
                                row, editing, values, formError, showEditor, adjustTarget,
                                adjustType, adjustQty, adjustRemark, adjustError, deleteTarget
                            )
                        }
                        item { productsFooter() }
                    }
                }
            }
        }
        // Creating products is limited to managers, matching the manager-only row actions.
        if (Session.isManager()) {
            ExtendedFloatingActionButton(
                text = { Text("\u65b0\u589e\u4ea7\u54c1") },
                icon = { Icon(Icons.Default.Add, contentDescription = null) },
                onClick = { openEditor(editing, values, formError, showEditor, null) },
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
                containerColor = greenPrimary,
                contentColor = Color.White
            )
        }
    }

    if (showEditor.value) {
        // Cancel only hides the dialog. editing and values keep their contents until openEditor
        // runs again.
        FormDialog(
            true,
            if (editing.value == null) "\u65b0\u589e\u4ea7\u54c1" else "\u7f16\u8f91\u4ea7\u54c1",
            saving.value,
            { showEditor.value = false },
            { submit(scope, editing, values, saving, formError, api, context, showEditor) }
        ) {
            AppTextField(
                "\u4ea7\u54c1\u7f16\u53f7",
                values.value["code"] ?: "",
                { values.value = values.value + ("code" to it) }
            )
            AppTextField(
                "\u4ea7\u54c1\u540d\u79f0",
                values.value["name"] ?: "",
                { values.value = values.value + ("name" to it) }
            )
            AppTextField(
                "\u5546\u54c1\u5168\u540d",
                values.value["family"] ?: "",
                { values.value = values.value + ("family" to it) }
            )
            AppTextField(
                "\u578b\u53f7",
                values.value["model"] ?: "",
                { values.value = values.value + ("model" to it) }
            )
            // A missing part_type shows as "custom", the same default the row pill uses.
            SelectField(
                "\u7c7b\u578b",
                listOf("standard" to "\u6807\u51c6\u4ef6", "custom" to "\u975e\u6807\u4ef6"),
                values.value["part_type"] ?: "custom",
                { values.value = values.value + ("part_type" to it) }
            )
            AppTextField(
                "\u6750\u8d28",
                values.value["material"] ?: "",
                { values.value = values.value + ("material" to it) }
            )
            AppTextField(
                "\u5355\u4f4d",
                values.value["unit"] ?: "",
                { values.value = values.value + ("unit" to it) }
            )
            NumberField(
                "\u5355\u4ef6\u91cd\u91cf(kg)",
                values.value["weight"] ?: "",
                { values.value = values.value + ("weight" to it) }
            )
            NumberField(
                "\u5b89\u5168\u5e93\u5b58",
                values.value["min_stock"] ?: "",
                { values.value = values.value + ("min_stock" to it) }
            )
            // Opening stock can only be entered when creating a product
            if (editing.value == null) {
                NumberField(
                    "\u671f\u521d\u6210\u54c1\u5e93\u5b58",
                    values.value["stock"] ?: "",
                    { values.value = values.value + ("stock" to it) }
                )
            }
            AppTextField(
                "\u5907\u6ce8",
                values.value["remark"] ?: "",
                { values.value = values.value + ("remark" to it) },
                singleLine = false
            )
            PickerField(
                "\u5171\u7528\u6bdb\u576f\u578b\u53f7",
                values.value["blank_product_id"] ?: "0",
                shareOptions,
                { values.value = values.value + ("blank_product_id" to it) }
            )
            PickerField(
                "\u7b49\u540c\u6210\u54c1\u578b\u53f7",
                values.value["alias_product_id"] ?: "0",
                shareOptions,
                { values.value = values.value + ("alias_product_id" to it) }
            )
            // A missing status is shown as "1".
            SelectField(
                "\u72b6\u6001",
                listOf("1" to "\u542f\u7528", "0" to "\u505c\u7528"),
                values.value["status"] ?: "1",
                { values.value = values.value + ("status" to it) }
            )
            ApiErrorText(formError.value)
        }
    }

    // Read once into a local so the launched coroutine below keeps this row after adjustTarget is
    // cleared on success.
    val target = adjustTarget.value
    if (target != null) {
        FormDialog(
            true,
            "\u5e93\u5b58\u8c03\u6574 \u00b7 " + target.s("model"),
            adjusting.value,
            { adjustTarget.value = null },
            {
                // Blank or unparsable input becomes -1.0, which fails the check below, so one
                // check covers bad text and negative numbers.
                val change = adjustQty.value.toDoubleOrNull() ?: -1.0
                // Zero is only allowed when setting the counted stock directly
                if (change < 0.0 || (change == 0.0 && adjustType.value != "adjust")) {
                    adjustError.value = "\u8bf7\u8f93\u5165\u6709\u6548\u6570\u91cf"
                } else {
                    // Set before launching so the dialog shows its busy state. The finally block
                    // clears it whether the request succeeds or fails.
                    adjusting.value = true
                    adjustError.value = null
                    scope.launch {
                        try {
                            apiPost(
                                "products/adjust_stock",
                                JSONObject()
                                    .put("id", target.i("id"))
                                    .put("type", adjustType.value)
                                    .put("qty", change)
                                    .put("remark", adjustRemark.value)
                            )
                            // The dialog closes and the list refreshes only after a successful
                            // post. On failure the dialog stays open with the message shown inline
                            // and in a toast.
                            adjustTarget.value = null
                            api.refresh()
                        } catch (e: Exception) {
                            adjustError.value = e.message
                            // A null exception message shows an empty toast, while the inline
                            // error is cleared.
                            Toast.makeText(context, e.message ?: "", Toast.LENGTH_SHORT).show()
                        } finally {
                            adjusting.value = false
                        }
                    }
                }
            }
        ) {
            KVRow("\u5f53\u524d\u6210\u54c1\u5e93\u5b58", qty(target.d("stock")))
            KVRow("\u5f53\u524d\u6bdb\u576f\u5e93\u5b58", qty(target.d("blank_stock")))
            SelectField(
                "\u7c7b\u578b",
                listOf(
                    "in" to "\u5165\u5e93",
                    "out" to "\u51fa\u5e93",
                    "adjust" to "\u76d8\u70b9\u8c03\u6574"
                ),
                adjustType.value,
                { adjustType.value = it }
            )
            NumberField(
                if (adjustType.value == "adjust") "\u8c03\u6574\u540e\u5e93\u5b58" else "\u6570\u91cf",
                adjustQty.value,
                { adjustQty.value = it }
            )
            AppTextField("\u5907\u6ce8", adjustRemark.value, { adjustRemark.value = it })
            ApiErrorText(adjustError.value)
        }
    }

    // Captured before deleteTarget is cleared in the confirm handler, so the request still has the
    // row's id.
    val removeTarget = deleteTarget.value
    if (removeTarget != null) {
        ConfirmDialog(
            true,
            "\u5220\u9664\u786e\u8ba4",
            "\u786e\u5b9a\u5220\u9664\u300c" + removeTarget.s("name") + " / " +
                removeTarget.s("model") + "\u300d\u5417\uff1f",
            "\u5220\u9664",
            {
                // The dialog closes at once, before the request runs. A failed delete is reported
                // only by a toast and the list is not refreshed.
                deleteTarget.value = null
                scope.launch {
                    try {
                        apiPost("products/delete", JSONObject().put("id", removeTarget.i("id")))
                        api.refresh()
                    } catch (e: Exception) {
                        Toast.makeText(context, e.message ?: "", Toast.LENGTH_SHORT).show()
                    }
                }
            },
            { deleteTarget.value = null }
        )
    }
}

@Composable
private fun productsEmptyHint() {
    Text(
        text = "\u6682\u65e0\u6570\u636e",
        color = Color.Gray,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(32.dp)
    )
}

@Composable
private fun productRow(
    row: JSONObject,
    editing: MutableState<JSONObject?>,
    values: MutableState<Map<String, String>>,
    formError: MutableState<String?>,
    showEditor: MutableState<Boolean>,
    adjustTarget: MutableState<JSONObject?>,
    adjustType: MutableState<String>,
    adjustQty: MutableState<String>,
    adjustRemark: MutableState<String>,
    adjustError: MutableState<String?>,
    deleteTarget: MutableState<JSONObject?>
) {
    // Row taps open the editor only for managers. The edit button below calls the same openEditor
    // with this row, so both paths fill the form the same way.
    Column(modifier = Modifier.fillMaxWidth().clickable(
        enabled = Session.isManager(),
        onClick = { openEditor(editing, values, formError, showEditor, row) }
    )) {
        SoftCard {
            Row(
                modifier = Modifier.padding(12.dp).fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Rows without a part_type are shown as "custom", matching the editor's default.
                PartTypePill(row.s("part_type", "custom"))
                Spacer(Modifier.width(6.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = row.s("name", ""),
                        fontWeight = FontWeight.Bold,
                        fontSize = 15.sp,
                        color = Color(0xFF263238)
                    )
                    Text(
                        text = row.s("model", "") +
                            "  \u00b7  " + row.s("code", ""),
                        color = Color.Gray,
                        fontSize = 12.sp
                    )
                    Text(
                        text = "\u6750\u8d28 " + row.s("material", "-") +
                            "  \u00b7  \u5355\u91cd " +
                            qty(row.d("weight", 0.0)) +
                            " " + row.s("unit", "kg"),
                        color = Color.DarkGray,
                        fontSize = 12.sp
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        text = qty(row.d("stock", 0.0)),
                        fontWeight = FontWeight.Bold,
                        fontSize = 18.sp,
                        color = if (row.i("stock_low", 0) == 1) dangerRed
                        else Color(0xFF263238)
                    )
                    Text(
                        text = row.s("unit", "") + " \u00b7 \u6bdb\u576f " +
                            qty(row.d("blank_stock", 0.0)),
                        color = Color.Gray,
                        fontSize = 12.sp
                    )
                }
            }
            if (Session.isManager()) {
                Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp)) {
                    // Every adjustment starts from type "in" with empty quantity and remark, so
                    // input from the previous row does not carry over.
                    TextButton(onClick = {
                        adjustTarget.value = row
                        adjustType.value = "in"
                        adjustQty.value = ""
                        adjustRemark.value = ""
                        adjustError.value = null
                    }) { Text("\u8c03\u6574\u5e93\u5b58") }
                    Spacer(modifier = Modifier.weight(1f))
                    TextButton(onClick = { openEditor(editing, values, formError, showEditor, row) }) {
                        Text("\u7f16\u8f91")
                    }
                    TextButton(
                        onClick = { deleteTarget.value = row },
                        colors = ButtonDefaults.textButtonColors(contentColor = dangerRed)
                    ) { Text("\u5220\u9664") }
                }
            }
        }
    }
}

@Composable
private fun productsFooter() {
    ApiErrorText(null)
}
