package com.elrirex.mes.ui.screens

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.elrirex.mes.AppHarness
import com.elrirex.mes.stub.Db
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The dashboard (drawer entry dashboard): figures, counts, lists and shortcuts computed by the stub. */
@Config(qualifiers = "h3000dp")
class DashboardTest : AppHarness() {
    private fun openDashboard() {
        login("manager")
        app.open("dashboard")
        app.waitFor("今日生产")
    }

    /** The screen's node with exactly [text], outside the drawer. */
    private fun onScreen(text: String) = ui.onNode(hasText(text) and !hasAnyAncestor(hasTestTag("drawer")))

    private fun count(text: String) = ui.onAllNodesWithText(text).fetchSemanticsNodes().size

    private fun assertOpened(title: String) {
        ui.waitUntil(15_000) { ui.onAllNodesWithText("今日生产").fetchSemanticsNodes().isEmpty() }
        ui.onNodeWithTag("title").assertTextEquals(title)
    }

    @Test
    fun todayAndMonthFollowTheReports() {
        val now = Date()
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(now)
        Db.insert("reports", JSONObject().put("task_id", 2).put("work_order_id", 1).put("order_no", "WO250301")
            .put("process_name", "磨主轴颈").put("user_id", 4).put("user_name", "赵师傅").put("report_date", today)
            .put("report_qty", 10).put("qualified_qty", 9).put("defect_qty", 1).put("unit_price", 12).put("amount", 108))
        Db.find("work_orders", 5)!!.put("closed_at", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(now))
        openDashboard()
        // Today: only the new report (the seed reports are of 2025).
        app.waitFor("合格 9 · 不良 1 · 不良率 10.0%")
        app.waitFor("¥108.00")
        app.waitFor("本月完工 1 单")
        // The month card: the same report.
        assertEquals(1, count("10.0%"))
    }

    @Test
    fun taskCountsOpenWorkOrders() {
        Db.find("tasks", 3)!!.put("status", "in_progress")
        openDashboard()
        // Tasks of the active orders (1 and 4): 6 pending, 2 in progress; orders: 2 draft, 2 active.
        for (text in listOf("6", "待开工序", "进行中工序", "待下达工单", "生产中工单")) onScreen(text).assertExists()
        assertEquals(0, count("7"))
        onScreen("待开工序").performClick()
        assertOpened("工单")
    }

    @Test
    fun myTasksActiveOrdersLowStockAndRecentReports() {
        Db.find("tasks", 3)!!.put("operator_id", 2)
        Db.find("tasks", 4)!!.put("operator_id", 4).put("status", "in_progress")
        openDashboard()
        app.waitFor("我的待办任务")
        // Only the manager's own open task.
        onScreen("WO250301 · 4102").assertExists()
        onScreen("终检 · 计划 100 / 完成 0").assertExists()
        assertEquals(0, count("粗车 · 计划 20 / 完成 0"))
        // Products under their minimum stock only.
        onScreen("低库存预警").performScrollTo()
        onScreen("6105曲轴 / 6105").assertExists()
        assertEquals(0, count("4102曲轴 / 4102"))
        // The latest report first.
        onScreen("最近上报").performScrollTo()
        onScreen("WO250301 · 磨主轴颈").assertExists()
        onScreen("— 没有更多了 —").performScrollTo()
        // Active orders open the work-order module.
        onScreen("活动工单").performScrollTo()
        onScreen("WO250304").performScrollTo().performClick()
        assertOpened("工单")
    }

    @Test
    fun shortcutsOpenTheirModules() {
        openDashboard()
        onScreen("发货").performScrollTo().performClick()
        assertOpened("发货")
    }
}
