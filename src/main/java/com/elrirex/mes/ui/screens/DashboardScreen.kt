package com.elrirex.mes.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elrirex.mes.data.a
import com.elrirex.mes.data.o
import com.elrirex.mes.ui.components.ErrorView
import com.elrirex.mes.ui.components.LoadingView
import com.elrirex.mes.ui.components.rememberApi

@Composable
fun DashboardScreen(onOpenModule: (String) -> Unit) {
    val api = rememberApi("dashboard")
    val s = api.state

    // Loading is checked first, so a stale error or earlier data is not drawn while a request is
    // still running; each branch returns before the list is built.
    if (s.loading) {
        LoadingView("正在加载工作台…")
        return
    }
    if (s.error != null) {
        // s.error is read a second time here, and the fallback text keeps the argument a non-null
        // String even where the compiler cannot smart-cast the property.
        ErrorView(s.error ?: "加载失败", api.refresh)
        return
    }

    val data = s.data
    val today = o(data, "today")
    val month = o(data, "month")
    val tasks = o(data, "tasks")
    val workOrders = o(data, "work_orders")
    val activeOrders = a(data, "active_orders")
    val myTasks = a(data, "my_tasks")
    val lowStock = a(data, "low_stock")
    val recentReports = a(data, "recent_reports")

    // The cards and module buttons are always shown. Each list section below adds its header only
    // when its list is non-empty, so an empty list leaves no bare header.
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // ── 今日速览卡片 ──
        item { TodayCards(today, month) }

        // ── 待办任务卡片 ──
        item { TaskCards(tasks, workOrders) }

        // ── 月度汇总 ──
        item { MonthCard(month) }

        // ── 功能模块快捷入口 ──
        item { ModuleButtons(onOpenModule) }

        // ── 我的待办任务 ──
        if (myTasks.isNotEmpty()) {
            item { SectionHeaderMyTasks() }
            items(myTasks.size) { MyTaskItem(myTasks[it]) }
        }

        // ── 活动工单 ──
        if (activeOrders.isNotEmpty()) {
            item { SectionHeaderActiveOrders() }
            items(activeOrders.size) { ActiveOrderItem(activeOrders[it], onOpenModule) }
        }

        // ── 低库存预警 ──
        if (lowStock.isNotEmpty()) {
            item { SectionHeaderLowStock() }
            items(lowStock.size) { LowStockItem(lowStock[it]) }
        }

        // ── 最近上报 ──
        if (recentReports.isNotEmpty()) {
            item { SectionHeaderRecent() }
            items(recentReports.size) { RecentReportItem(recentReports[it]) }
        }

        // The footer stays last, after every optional section.
        item { DashboardFooter() }
    }
}

@Composable
private fun QuickAction(label: String, color: Color, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The tile background is the accent color at 10% opacity, with a full-strength 28×3 dp bar
    // above the label.
    Column(
        modifier = modifier
            .background(color.copy(alpha = 0.1f), RoundedCornerShape(10.dp))
            .padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Box(modifier = Modifier
            .width(28.dp)
            .height(3.dp)
            .background(color, RoundedCornerShape(2.dp))
        )
        Spacer(Modifier.height(6.dp))
        Text(label, fontSize = 12.sp, fontWeight = FontWeight.Medium, color = color)
    }
}
