/*
 * Tests the shopfloor and scan screens against the stub Db's tasks, work_orders and reports
 * tables. shopfloor logs a user in and expands one work order's group. Steps are then driven
 * through chips and dialogs, with tapExact, tapOnScreen and tapInDialog choosing the right node
 * where a word appears in several places. Most actions are confirmed by a toast and then checked
 * on the stored task, order or report row.
 */
package com.elrirex.mes.ui.screens

import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.performClick
import com.elrirex.mes.AppHarness
import com.elrirex.mes.stub.Db
import com.elrirex.mes.util.today
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@Config(qualifiers = "h2000dp")
class TasksTest : AppHarness() {
    private fun task(id: Int) = Db.get("tasks", id)

    /**
     * Idles the main looper first so toasts posted from other threads reach ShadowToast.
     */
    private fun toast(text: String) = ui.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idle()
        ShadowToast.getTextOfLatestToast() == text
    }

    private fun gone(text: String) = ui.waitUntil(15_000) { ui.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** Taps the first node whose whole text is [text] (chips share words with badges and titles). */
    private fun tapExact(text: String) {
        // Waits for at least one match before tapping, since onFirst fails when nothing matches.
        exact(text)
        ui.onAllNodesWithText(text).onFirst().performClick()
        ui.waitForIdle()
    }

    private fun exact(text: String) = ui.waitUntil(15_000) { ui.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Taps [text] on the screen, not the drawer's entry of the same name. */
    private fun tapOnScreen(text: String) {
        ui.onAllNodes(hasText(text) and !hasAnyAncestor(hasTestTag("drawer"))).onFirst().performClick()
        ui.waitForIdle()
    }

    private fun tapInDialog(text: String) {
        ui.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
        ui.waitForIdle()
    }

    private fun shopfloor(user: String, order: String) {
        login(user)
        app.open("shopfloor")
        app.click(order)
    }

    @Test
    fun listsMyTasksGroupedByOrderAndTogglesAGroup() {
        // Edits the stub rows before login, so the list loads an urgent order and task 3 belongs
        // to user 2 rather than the worker.
        Db.get("work_orders", 4).put("priority", "urgent")
        task(3).put("operator_id", 2)
        login("worker")
        app.open("shopfloor")
        app.waitFor("加急")
        // A collapsed group header shows its step count followed by ▾.
        app.waitFor("6 道 ▾")
        // The manager's started step is not the worker's.
        app.waitFor("2 道 ▾")
        app.click("WO250301")
        app.waitFor("第 2 道 · 磨主轴颈")
        // Task 2 starts with 60 of 100 done and no equipment.
        app.waitFor("计划 100 · 完成 60 · 设备 未分配")
        app.click("收起 ▴")
        gone("第 2 道 · 磨主轴颈")
        app.waitFor("2 道 ▾")
    }

    @Test
    fun startsAPendingTaskAfterConfirming() {
        shopfloor("worker", "WO250304")
        tapExact("开始")
        app.waitFor("确定开始第 1 道 · 粗车？")
        tapInDialog("开始")
        toast("已开始加工")
        assertEquals("in_progress", task(4).optString("status"))
        // Starting assigns the task to the worker, user 4, and also moves its work order to
        // in_progress.
        assertEquals(4, task(4).optInt("operator_id"))
        assertEquals("in_progress", Db.get("work_orders", 4).optString("status"))
        app.waitFor("进行中")
        tapExact("报工")
        app.waitFor("报工 · 第 1 道 粗车")
    }

    @Test
    fun reportsWorkAndMovesTheDoneQuantity() {
        shopfloor("worker", "WO250301")
        tapExact("报工")
        // 40 is the plan of 100 less the 60 already done.
        app.waitFor("剩余可报 40")
        app.type("报工数量", "10")
        app.type("不良数量", "1")
        app.type("不良原因", "崩边")
        app.type("工时", "2.5")
        app.type("备注", "夜班补报")
        app.click("保存")
        toast("报工成功")
        // 60 already done plus the 10 reported gives 70; the qualified quantity is stored as 10 −
        // 1 defect = 9.
        assertEquals(70.0, task(2).optDouble("done_qty"), 0.0)
        val report = Db.table("reports").last()
        assertEquals(listOf(2, 4, 10.0, 9.0, 1.0, 2.5), listOf(report.optInt("task_id"), report.optInt("user_id"),
            report.optDouble("report_qty"), report.optDouble("qualified_qty"), report.optDouble("defect_qty"), report.optDouble("work_hours")))
        assertEquals(listOf(today(), "崩边", "夜班补报"), listOf(report.optString("report_date"), report.optString("defect_reason"), report.optString("remark")))
        app.waitFor("完成 70")
        app.waitFor("累计计件 ¥804.00")
    }

    @Test
    fun overQuantityIsRefusedUnlessOverproductionIsAllowed() {
        shopfloor("worker", "WO250301")
        tapExact("报工")
        app.type("报工数量", "45")
        app.type("合格数量", "40")
        app.click("保存")
        // 45 reported against 40 qualified and no defects fails the sum check before the remaining
        // quantity is considered.
        app.waitFor("合格数量 + 不良数量须等于报工数量")
        app.type("合格数量", "45")
        app.click("保存")
        // Once the sum matches, 45 exceeds the 40 remaining and is refused, and nothing is stored.
        app.waitFor("报工数量超过剩余可报数量 40")
        assertEquals(60.0, task(2).optDouble("done_qty"), 0.0)
        // The reports table still holds only its two starting rows.
        assertTrue(Db.table("reports").size == 2)
        // Allowing overproduction lets 60 + 45 = 105 pass the plan of 100, and the task is marked
        // completed.
        app.click("允许超产")
        app.click("保存")
        toast("报工成功")
        assertEquals(105.0, task(2).optDouble("done_qty"), 0.0)
        assertEquals("completed", task(2).optString("status"))
    }

    @Test
    fun detailShowsTheOrdersDrawingsAndOpensOne() {
        shopfloor("worker", "WO250301")
        app.click("第 2 道 · 磨主轴颈")
        app.waitFor("WO250301 · 4102曲轴 / 4102")
        app.waitFor("4102曲轴加工图.pdf")
        assertTrue(ui.onAllNodesWithText("派工").fetchSemanticsNodes().isEmpty())
        app.click("4102曲轴总图.png")
        // Opening the drawing shows an image whose content description is the file name.
        ui.waitUntil(15_000) { ui.onAllNodesWithContentDescription("4102曲轴总图.png").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun managerAssignsEquipmentAndInspectionItems() {
        shopfloor("manager", "WO250301")
        app.click("第 2 道 · 磨主轴颈")
        tapExact("派工")
        ui.onNode(hasText("设备") and hasAnyAncestor(isDialog())).performClick()
        app.click("曲轴磨床2号")
        app.type("检验项目", "主轴颈尺寸、圆度")
        app.click("保存")
        toast("派工已保存")
        // The machine picked by name is stored as equipment_id 2.
        assertEquals(2, task(2).optInt("equipment_id"))
        assertEquals("主轴颈尺寸、圆度", task(2).optString("inspect_items"))
        app.waitFor("设备：曲轴磨床2号 / 白班")
    }

    @Test
    fun scanShowsTheCurrentStepAndOpensItsModules() {
        login("manager")
        app.open("scan")
        // An unknown order number gives a not-found message; the lowercase wo250301 is then
        // accepted.
        app.type("输入工单号", "WO259999")
        app.click("查询")
        app.waitFor("未找到工单：WO259999")
        app.type("输入工单号", "wo250301")
        app.click("查询")
        app.waitFor("第 2 道 · 磨主轴颈")
        app.waitFor("本工单其他工序")
        app.click("选择数量")
        app.type("报工数量", "5")
        app.click("保存")
        toast("报工成功")
        assertEquals(65.0, task(2).optDouble("done_qty"), 0.0)
        // Waits for the new done quantity to show before leaving the screen.
        exact("65")
        tapOnScreen("首检")
        // The title tag shows which module the tap opened.
        ui.onNodeWithTag("title").assertTextEquals("首检")
        app.open("scan")
        // The -3 suffix leads to the third step, 终检, rather than the order's current step.
        app.type("输入工单号", "WO250301-3")
        app.click("查询")
        app.waitFor("第 3 道 · 终检")
        tapOnScreen("质检报工")
        ui.onNodeWithTag("title").assertTextEquals("质检报工")
    }
}
