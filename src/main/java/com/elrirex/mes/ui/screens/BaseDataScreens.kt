package com.elrirex.mes.ui.screens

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
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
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
import com.elrirex.mes.data.Session
import com.elrirex.mes.data.a
import com.elrirex.mes.data.d
import com.elrirex.mes.data.i
import com.elrirex.mes.data.s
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
import com.elrirex.mes.ui.theme.GreenPrimary
import com.elrirex.mes.ui.theme.pageBg
import com.elrirex.mes.util.qty
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
private fun SimpleCrudScreen(
    resource: String,
    title: String,
    fields: List<CrudField>,
    subtitle: (JSONObject) -> String
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var keyword by remember { mutableStateOf("") }
    var editing by remember { mutableStateOf<JSONObject?>(null) }
    var showEditor by remember { mutableStateOf(false) }
    var deleteTarget by remember { mutableStateOf<JSONObject?>(null) }
    var values by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var saving by remember { mutableStateOf(false) }
    var formError by remember { mutableStateOf<String?>(null) }
    // keyword is sent as the query parameter and also passed as the last argument, so each change
    // to the search text changes the request.
    val api = rememberApi(resource, mapOf("keyword" to keyword), keyword)

    // A null row opens an empty form for a new record.
    fun openEditor(row: JSONObject?) {
        editing = row
        // For a new record, status fields start at "1" (enabled) and all other fields start empty.
        // When editing, each value is read from the row through valueOf.
        values = fields.associate { f -> f.key to (if (row == null) (if (f.status) "1" else "") else valueOf(row, f)) }
        formError = null
        showEditor = true
    }

    Box(modifier = Modifier.fillMaxSize().background(pageBg)) {
        Column(modifier = Modifier.fillMaxSize()) {
            Box(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                SearchField(keyword, { keyword = it }, "搜索$title")
            }
            when {
                api.state.loading -> LoadingView()
                api.state.error != null -> ErrorView(api.state.error ?: "加载失败", api.refresh)
                else -> {
                    val rows = api.state.data.a("items")
                    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // An empty list still shows the footer below the empty-state text.
                        if (rows.isEmpty()) item { EmptyText(title) }
                        items(rows) { row ->
                            RowCard(subtitle(row), row, fields,
                                onEdit = { openEditor(row) },
                                onStatus = null,
                                onDelete = { deleteTarget = row })
                        }
                        item { Footer() }
                    }
                }
            }
        }
        // Only managers get the add button. Edit and delete callbacks are still passed to every
        // row card.
        if (Session.isManager()) {
            ExtendedFloatingActionButton(
                text = { AddLabel() },
                icon = { Icon(Icons.Filled.Add, contentDescription = null) },
                onClick = { openEditor(null) },
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
                containerColor = GreenPrimary,
                contentColor = Color.White
            )
        }
    }
    // The dialog is driven by showEditor rather than by editing, because a null editing value is
    // how a new record is represented.
    if (showEditor) {
        FormDialog(
            visible = true,
            title = if (editing == null) "新增$title" else "编辑$title",
            saving = saving,
            onDismiss = { showEditor = false },
            onConfirm = {
                submit(fields, scope, editing, values, { saving = it }, { formError = it }, resource, api, context, title) { showEditor = false }
            }
        ) {
            fields.forEach { field ->
                when {
                    // A missing value shows as "1", the same default a new record gets in
                    // openEditor.
                    field.status -> SelectField(field.label, listOf("1" to "启用", "0" to "停用"), values[field.key] ?: "1", { values = values + (field.key to it) })
                    field.numeric -> NumberField(field.label, values[field.key] ?: "", { values = values + (field.key to it) })
                    field.multiline -> AppTextField(field.label, values[field.key] ?: "", { values = values + (field.key to it) }, singleLine = false)
                    else -> AppTextField(field.label, values[field.key] ?: "", { values = values + (field.key to it) })
                }
            }
            ApiErrorText(formError)
        }
    }
    // The row is kept here only while the confirm dialog is open. Confirming clears it before
    // launching the delete. The prompt shows the code when the name is blank.
    deleteTarget?.let { row ->
        ConfirmDialog(
            true,
            "删除确认",
            "确定删除「${row.s("name").ifBlank { row.s("code") }}」吗？",
            "删除",
            { deleteTarget = null; scope.launch { delete(resource, row, context, api) } }
        ) { deleteTarget = null }
    }
}

/**
 * Turns a row value into the string the form edits. A status is read as an integer and written
 * back as "1" or "0", matching the SelectField options. Numeric values go through qty.
 */
private fun valueOf(row: JSONObject, field: CrudField): String = when {
    field.status -> row.i(field.key).toString()
    field.numeric -> qty(row.d(field.key))
    else -> row.s(field.key)
}
