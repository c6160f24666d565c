package com.elrirex.mes.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elrirex.mes.data.a
import com.elrirex.mes.data.i
import com.elrirex.mes.ui.components.ApiErrorText
import com.elrirex.mes.ui.components.EmptyView
import com.elrirex.mes.ui.components.onIo
import com.elrirex.mes.ui.components.readable
import org.json.JSONObject

/** 通知：按状态筛选；确认、完成；点卡片打开关联的任务 / 质检 / 采购单。 */
@Composable
fun NotificationsScreen(onOpenInspect: (Int) -> Unit, onOpenTask: (Int) -> Unit, onOpenPurchaseOrder: (Int) -> Unit) {
    val statusFilter = remember { mutableStateOf("") }
    val tick = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    var items by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(tick.intValue, statusFilter.value) {
        runCatching { onIo(NotificationsFetch.ForStatus(statusFilter)) }
            .onSuccess { items = it.a("items"); error = null }
            .onFailure { error = it.readable() }
    }
    Column(Modifier.fillMaxSize().padding(top = 8.dp)) {
        ScrollTabs(listOf("" to "全部", "unconfirmed" to "未确认", "confirmed" to "已确认", "done" to "已完成"), statusFilter.value) { statusFilter.value = it }
        ApiErrorText(error)
        val rows = items
        if (rows.isEmpty()) EmptyView("暂无通知")
        val itemKey = NotificationItemKey.ForItems({ (it as JSONObject).i("id") }, rows)
        LazyColumn(Modifier.fillMaxSize().padding(top = 8.dp)) {
            items(rows.size, key = { itemKey(it) ?: it }, contentType = NotificationItemContentType.ForItems(NotificationNoContentType.Instance, rows)) {
                NotificationItemContent.ForItems(rows, scope, onOpenInspect, onOpenTask, onOpenPurchaseOrder, tick)(this, it)
            }
        }
    }
}
