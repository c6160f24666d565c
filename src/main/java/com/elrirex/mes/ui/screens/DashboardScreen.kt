/*
 * Builds the home dashboard from one response held in api.state. If a load is running it shows a
 * loading view, and if there is an error it shows an error view with retry; in both cases
 * rendering stops there. Otherwise fields of the data are read once and passed to small private
 * composables inside one LazyColumn. Fixed cards come first (today, task counts, month totals,
 * module shortcuts), then up to four list sections that each appear only when their list has
 * entries, and a footer last. Navigation goes only through onOpenModule with a module key string,
 * shared by the task card, the shortcut grid and the active order rows.
 */
package com.elrirex.mes.ui.screens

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elrirex.mes.data.a
import com.elrirex.mes.data.d
import com.elrirex.mes.data.i
import com.elrirex.mes.data.o
import com.elrirex.mes.data.s
import com.elrirex.mes.ui.components.CardBox
import com.elrirex.mes.ui.components.ErrorView
import com.elrirex.mes.ui.components.LoadingView
import com.elrirex.mes.ui.components.SectionTitle
import com.elrirex.mes.ui.components.rememberApi
import com.elrirex.mes.ui.theme.amber
import com.elrirex.mes.ui.theme.blueInfo
import com.elrirex.mes.ui.theme.grayMuted
import com.elrirex.mes.ui.theme.greenPrimary
import com.elrirex.mes.ui.theme.orangeAccent
import com.elrirex.mes.ui.theme.redAlert
import com.elrirex.mes.util.dateText
import com.elrirex.mes.util.qty
import org.json.JSONObject

@Composable
fun DashboardScreen(onOpenModule: (String) -> Unit) {
    val api = rememberApi("dashboard")
    val s = api.state

    // Loading is checked before error, so an error present while a load is still running is not
    // shown until loading ends.
    if (s.loading) {
        LoadingView("正在加载工作台…")
        return
    }
    if (s.error != null) {
        // The elvis fallback gives ErrorView a non-null message, and api.refresh is handed over as
        // the retry action.
        ErrorView(s.error ?: "加载失败", api.refresh)
        return
    }

    // Every section below reads its own key from this same data, and the four lists feed the
    // optional sections.
    val data = s.data
    val today = o(data, "today")
    val month = o(data, "month")
    val tasks = o(data, "tasks")
    val workOrders = o(data, "work_orders")
    val activeOrders = a(data, "active_orders")
    val myTasks = a(data, "my_tasks")
    val lowStock = a(data, "low_stock")
    val recentReports = a(data, "recent_reports")

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // ── 今日速览卡片 ──
        item { TodayCards(today, month) }

        // ── 待办任务卡片 ── (opens the work order module)
        item { Box(Modifier.clickable { onOpenModule("work_orders") }) { TaskCards(tasks, workOrders) } }

        // ── 月度汇总 ──
        item { MonthCard(month) }

        // ── 功能模块快捷入口 ──
        item { ModuleButtons(onOpenModule) }

        // ── 我的待办任务 ──
        if (myTasks.isNotEmpty()) {
            // The header and its rows sit inside the same if, so an empty list leaves no header
            // behind; items(size) builds each row by index into the list.
            item { SectionHeaderMyTasks() }
            items(myTasks.size) { MyTaskItem(myTasks[it]) }
        }

        // ── 活动工单 ──
        if (activeOrders.isNotEmpty()) {
            item { SectionHeaderActiveOrders() }
            // Every active order row opens the same work order module, not a specific order.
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

        // The footer is emitted unconditionally, so it still shows when all four sections are
        // empty.
        item { DashboardFooter() }
    }
}

@Composable
private fun QuickAction(label: String, color: Color, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // clickable comes before background and padding, so the whole tinted tile, padding included,
    // takes the tap; the tint is the same color at 10% alpha.
    Column(
        modifier = modifier
            .clickable(onClick = onClick)
            .background(color.copy(alpha = 0.1f), RoundedCornerShape(10.dp))
            .padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // A short 28 by 3 dp bar in full color sits above the label.
        Box(modifier = Modifier
            .width(28.dp)
            .height(3.dp)
            .background(color, RoundedCornerShape(2.dp))
        )
        Spacer(Modifier.height(6.dp))
        Text(label, fontSize = 12.sp, fontWeight = FontWeight.Medium, color = color)
    }
}

/** 今日生产与本月产值 */
@Composable
private fun TodayCards(today: JSONObject, month: JSONObject) {
    CardBox { DashboardScreenCardContent(today, month) }
}

/** 一行计数：数字在上，说明在下 */
@Composable
private fun CountRow(counts: List<Triple<String, String, Color>>) {
    Row(Modifier.fillMaxWidth()) {
        // Destructuring follows Triple order (label, value, color), while the value is drawn first
        // and larger; weight(1f) gives each entry an equal share of the width, so four entries get
        // a quarter each.
        counts.forEach { (label, value, color) ->
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(value, color = color, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(label, color = grayMuted, fontSize = 11.sp)
            }
        }
    }
}

/** 待办计数：工序与工单 */
@Composable
private fun TaskCards(tasks: JSONObject, workOrders: JSONObject) {
    CardBox {
        // The first two counts come from tasks and the last two from workOrders, each turned into
        // text with toString.
        CountRow(listOf(
            Triple("待开工序", tasks.i("pending").toString(), amber),
            Triple("进行中工序", tasks.i("in_progress").toString(), blueInfo),
            Triple("待下达工单", workOrders.i("draft").toString(), grayMuted),
            Triple("生产中工单", workOrders.i("active").toString(), greenPrimary),
        ))
    }
}

/** 本月报工汇总 */
@Composable
private fun MonthCard(month: JSONObject) {
    CardBox {
        Text("本月生产", color = grayMuted, fontSize = 13.sp)
        Spacer(Modifier.height(4.dp))
        // The first three values pass through qty, while the defect rate is placed into the string
        // unformatted with a percent sign appended.
        CountRow(listOf(
            Triple("产量", qty(month.d("qty")), greenPrimary),
            Triple("合格", qty(month.d("qualified")), blueInfo),
            Triple("不良", qty(month.d("defect")), redAlert),
            Triple("不良率", "${month.d("defect_rate")}%", orangeAccent),
        ))
    }
}

/** 常用模块入口，每行四个 */
@Composable
private fun ModuleButtons(onOpenModule: (String) -> Unit) {
    // Pairs of module key and label; the key is what onOpenModule receives.
    val modules = listOf(
        "work_orders" to "工单", "shopfloor" to "车间报工", "scan" to "扫码报工", "qc_record" to "质检报工",
        "stock" to "库存", "shipments" to "发货", "drawings" to "图纸库", "msg" to "消息",
    )
    val colors = listOf(greenPrimary, blueInfo, orangeAccent, amber)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // chunked(4) splits the eight entries into two rows of four; a shorter last row would get
        // wider tiles, since each tile has weight(1f).
        modules.chunked(4).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The color is picked by position within the row, so both rows use the same four
                // colors column by column; colors has four entries, so a chunk size above four
                // would index past its end.
                row.forEachIndexed { index, (key, label) ->
                    QuickAction(label, colors[index], Modifier.weight(1f)) { onOpenModule(key) }
                }
            }
        }
    }
}

@Composable
private fun SectionHeaderMyTasks() = SectionTitle("我的待办任务")

@Composable
private fun MyTaskItem(task: JSONObject) {
    CardBox { DashboardTaskCard(task) }
}

@Composable
private fun SectionHeaderActiveOrders() = SectionTitle("活动工单")

@Composable
private fun ActiveOrderItem(order: JSONObject, onOpenModule: (String) -> Unit) {
    CardBox(onClick = { onOpenModule("work_orders") }) {
        // OrderCardContent gets the order plus its plan_qty and done_qty values, and Content is
        // called in that object's scope through with.
        with(OrderCardContent(order, order.d("plan_qty"), order.d("done_qty"))) { Content() }
    }
}

@Composable
private fun SectionHeaderLowStock() = SectionTitle("低库存预警")

@Composable
private fun LowStockItem(row: JSONObject) {
    CardBox { ProductCardContent(row) }
}

@Composable
private fun SectionHeaderRecent() = SectionTitle("最近上报")

@Composable
private fun RecentReportItem(row: JSONObject) {
    CardBox {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the text column take the remaining width, which keeps the plus
            // quantity at the right edge.
            Column(Modifier.weight(1f)) {
                Text("${row.s("order_no")} · ${row.s("process_name")}", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // The second line joins the reporter, the formatted report date, and the qualified
                // and defect quantities with middle dots.
                Text("${row.s("user_name")} · ${dateText(row.s("report_date"))} · 合格 ${qty(row.d("qualified_qty"))} · 不良 ${qty(row.d("defect_qty"))}",
                    color = grayMuted, fontSize = 11.sp)
            }
            Text("+${qty(row.d("report_qty"))}", color = greenPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun DashboardFooter() {
    Text("— 没有更多了 —", Modifier.fillMaxWidth().padding(vertical = 8.dp), color = grayMuted, fontSize = 11.sp, textAlign = TextAlign.Center)
}
