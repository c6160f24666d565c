/*
 * UI tests of work orders against the stub tables. They cover the list, the detail with supply and
 * inspections, release and routing change, inspection skip and close, carry-overs, printing and
 * drawings. The helpers scroll the module's list to a text before clicking it. They also run the
 * main looper while waiting for toasts. After each action the tests check the toast, the screen
 * and the tasks, work_orders and print_jobs rows.
 */
package com.elrirex.mes.ui.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import com.elrirex.mes.AppHarness
import com.elrirex.mes.stub.Db
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream

class WorkOrdersTest : AppHarness() {
    private fun openOrder(orderNo: String) {
        login("manager")
        app.open("work_orders")
        tap(orderNo)
        // 图纸制令 appearing marks the order detail as shown.
        app.waitFor("图纸制令")
    }

    /** Scrolls the screen's list to the node showing [text]. */
    private fun show(text: String) {
        // The drawer also holds a scroll-to-node list, so it is excluded and only the screen's own
        // list matches.
        val list = hasScrollToNodeAction() and !hasAnyAncestor(hasTestTag("drawer"))
        // Right after navigation the list may not be composed yet.
        ui.waitUntil(15_000) { ui.onAllNodes(list).fetchSemanticsNodes().isNotEmpty() }
        ui.onNode(list).performScrollToNode(hasText(text, substring = true))
    }

    private fun tap(text: String) {
        show(text)
        app.waitFor(text).performScrollTo().performClick()
        ui.waitForIdle()
    }

    private fun toast(text: String) = ui.waitUntil(15_000) {
        // Running the main looper's queued tasks lets a toast posted since the last poll actually
        // show.
        shadowOf(Looper.getMainLooper()).idle()
        ShadowToast.getTextOfLatestToast() == text
    }

    /** Opens the routing picker of the open dialog and picks [option]. */
    private fun pickRouting(option: String) {
        ui.onNode(hasText("工艺路线") and hasAnyAncestor(isDialog())).performClick()
        app.click(option)
    }

    /**
     * Orders are matched by work_order_id, and the tasks are ordered by seq so routing order can
     * be compared as a list.
     */
    private fun tasksOf(orderId: Int) = Db.table("tasks").filter { it.optInt("work_order_id") == orderId }.sortedBy { it.optInt("seq") }

    @Test
    fun listsOrdersWithProgressAndOpensOne() {
        login("manager")
        app.open("work_orders")
        show("100 件 · 交期 2025-04-30")
        app.waitFor("潍柴动力 · 4102曲轴 / 4102")
        tap("WO250301")
        app.waitFor("WC-8801")
        app.waitFor("53%")
    }

    @Test
    fun detailShowsSupplyOfADraftAndTheInspections() {
        openOrder("WO250303")
        app.waitFor("备料：成品可用 40 / 毛坯 120 / 需 50")
        // The draft needs 50 and 40 finished parts are available, so 50 − 40 = 10 are left to
        // produce.
        app.waitFor("成品可用 40，可先用库存，其余 10 开工生产")
        app.click("‹ 工单列表")
        tap("WO250301")
        show("第2道 磨主轴颈")
        app.waitFor("检验 60 · 合格 58 · 不良 2 · 李检验 · 2025-03-08")
        app.waitFor("返工")
    }

    @Test
    fun releasesWithTheChosenRoutingAndMakesItsTasks() {
        openOrder("WO250302")
        tap("加急开工")
        pickRouting("YC6L加工路线（YC6L曲轴）")
        app.click("保存")
        toast("工单已下发车间")
        app.waitFor("已下达")
        assertEquals("released", Db.get("work_orders", 2).optString("status"))
        assertEquals(listOf("粗车", "铣键槽", "磨主轴颈", "终检"), tasksOf(2).map { it.optString("process_name") })
        // Every generated task plans the order's full quantity, 30.
        assertEquals(listOf(30.0), tasksOf(2).map { it.optDouble("plan_qty") }.distinct())
    }

    @Test
    fun releaseWithoutARoutingIsRefusedAndTheDialogStays() {
        openOrder("WO250302")
        tap("加急开工")
        app.click("保存")
        toast("请选择工艺路线")
        // The picker's title is still shown, so the dialog stayed open. Below, the order remains
        // draft with no tasks.
        app.waitFor("选择工艺路线")
        assertEquals("draft", Db.get("work_orders", 2).optString("status"))
        assertEquals(0, tasksOf(2).size)
    }

    @Test
    fun changesTheRoutingOfAReleasedOrder() {
        openOrder("WO250304")
        tap("修改工艺路线")
        pickRouting("通用曲轴路线（通用）")
        app.click("保存")
        toast("工艺路线已修改，工序任务已重新生成")
        // Changing the routing regenerates the tasks from the new route, and the order's
        // routing_name follows.
        assertEquals(listOf("粗车", "磨主轴颈", "抛光", "终检"), tasksOf(4).map { it.optString("process_name") })
        assertEquals("通用曲轴路线", Db.get("work_orders", 4).optString("routing_name"))
    }

    @Test
    fun skipsInspectionThenClosesTheOrder() {
        openOrder("WO250301")
        tap("免检放行")
        toast("已免检放行；现可发货")
        app.waitFor("已放行，可发货")
        tap("关闭工单")
        // The confirm button inside the dialog, not the 关闭工单 button behind it.
        ui.onNode(hasText("关闭") and hasAnyAncestor(isDialog())).performClick()
        toast("操作成功")
        app.waitFor("已完工，可发货")
        assertEquals("completed", Db.get("work_orders", 1).optString("status"))
    }

    @Test
    fun acceptsThePickedCarryOvers() {
        openOrder("WO250304")
        app.waitFor("来源 WO250215 · 可承接 8")
        // The second toggle is clicked; the assertions below show that carry-over 1, with 8
        // available, is the one used.
        ui.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        tap("承接所选")
        toast("已承接，前道工序计划已扣减")
        // Waits until no text still offers 8, polling the looper so the refreshed list gets
        // composed.
        ui.waitUntil(5_000) {
            shadowOf(Looper.getMainLooper()).idle()
            ui.onAllNodesWithText("可承接 8", substring = true).fetchSemanticsNodes().isEmpty()
        }
        app.waitFor("来源 WO250215 · 可承接 5")
        assertEquals(8.0, Db.get("wip_carryovers", 1).optDouble("used_qty"), 0.0)
        assertEquals(0.0, Db.get("wip_carryovers", 2).optDouble("used_qty"), 0.0)
        // The four earlier tasks drop by the 8 carried over, 20 − 8 = 12, while the last two keep
        // 20.
        assertEquals(listOf(12.0, 12.0, 12.0, 12.0, 20.0, 20.0), tasksOf(4).map { it.optDouble("plan_qty") })
    }

    @Test
    fun printsTheOrderToThePc() {
        openOrder("WO250301")
        tap("打印工单")
        toast("已发送到电脑打印，请保持电脑打印页面打开")
        val job = Db.table("print_jobs").single()
        assertEquals("工单 WO250301", job.optString("title"))
        assertEquals(2, job.getJSONObject("payload").getJSONArray("inspections").length())
    }

    @Test
    fun addsAnOrderDrawingAndViewsIt() {
        openOrder("WO250301")
        tap("添加制令图纸")
        val uri = Uri.parse("content://com.elrirex.mes.test/keyway.dwg")
        // The stream is registered before the picker result arrives, so the app can read the bytes
        // of the returned URI.
        shadowOf(ui.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream("DWG".toByteArray()))
        ui.waitUntil(5_000) {
            shadowOf(Looper.getMainLooper()).idle()
            // The document picker launches only after the click has been processed, so the looper
            // is run until a start is recorded.
            shadowOf(ui.activity).peekNextStartedActivityForResult() != null
        }
        val request = shadowOf(ui.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // The result is delivered on the UI thread, with the URI, as if the user had picked the
        // file.
        ui.runOnUiThread { shadowOf(ui.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri)) }
        toast("制令图纸已上传")
        tap("查看图纸")
        app.waitFor("4102曲轴总图.png")
        // The dialog grows as the list arrives: a click action, not a touch at a position still moving.
        app.waitFor("keyway.dwg").performSemanticsAction(SemanticsActions.OnClick)
        app.waitFor("该格式（DWG）暂不支持 APP 内预览")
    }
}
