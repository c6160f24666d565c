/*
 * Shows a read-only list of either departments or teams, chosen with two tabs. The selected tab
 * key is also the request path given to rememberApi, so switching tabs loads the other list.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elrirex.mes.data.a
import com.elrirex.mes.data.i
import com.elrirex.mes.ui.components.EmptyView
import com.elrirex.mes.ui.components.ErrorView
import com.elrirex.mes.ui.components.LoadingView
import com.elrirex.mes.ui.components.rememberApi

/** 部门与班组：只读列表（名称、编码、员工数、状态、备注），切换看部门或班组。 */
@Composable
fun DepartmentsScreen() {
    // The value doubles as the API path, so it must stay one of the two keys offered by the tabs.
    var tab by remember { mutableStateOf("departments") }
    val api = rememberApi(tab)
    val rows = api.state.data.a("items")
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { ScrollTabs(listOf("departments" to "部门", "teams" to "班组"), tab) { tab = it } }
        when {
            // Unlike the other screens, an error is checked before loading, and the tabs stay
            // visible in every state.
            api.state.error != null -> item { ErrorView(api.state.error.orEmpty()) { api.refresh() } }
            api.state.loading -> item { LoadingView() }
            rows.isEmpty() -> item { EmptyView("暂无数据") }
            else -> items(rows, key = { it.i("id") }) { ReadOnlyRowCard(it) }
        }
    }
}
