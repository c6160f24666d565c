/*
 * Tests purchase orders: the list and detail, sending items to heat treatment with its checks,
 * inspecting heat-treated items into stock, marking heat treatment done and receiving directly,
 * and deleting an order. The quantities move step by step: sent for heat treatment, heat done,
 * inspected, received, and each action checks them against what remains. After a step the tests
 * read item rows through item(id), and stock and ledger entries through Db. toast polls the main
 * looper, because toasts shown from background work appear only once that looper runs.
 */
package com.elrirex.mes.ui.screens

import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.elrirex.mes.AppHarness
import com.elrirex.mes.stub.Db
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Purchase orders: list and detail, heat send (its checks), heat inspection into stock, heat done and receive, delete. */
@Config(qualifiers = "h2000dp")
class PurchaseOrdersTest : AppHarness() {
    private fun openOrder(poNo: String) {
        login("manager")
        app.open("purchase_orders")
        app.click(poNo)
        app.waitFor("采购明细")
    }

    /** Taps the node showing exactly [text] (chips whose words recur in longer lines). */
    private fun tap(text: String) {
        app.waitFor(text)
        // onNodeWithText matches the exact text, so chips whose words also occur in longer lines
        // are not confused; it fails if two nodes show exactly this text.
        ui.onNodeWithText(text).performClick()
        ui.waitForIdle()
    }

    private fun inDialog(text: String) {
        ui.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
        ui.waitForIdle()
    }

    private fun toast(text: String) = ui.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idle()
        ShadowToast.getTextOfLatestToast() == text
    }

    private fun item(id: Int) = Db.get("purchase_order_items", id)

    @Test
    fun listsOrdersAndOpensOne() {
        login("manager")
        app.open("purchase_orders")
        app.waitFor("CG250301-01")
        val list = app.screenText()
        listOf(
            "江南特钢 · 4102曲轴", "进行中", "数量 80 · 到货 0 · 下单 2025-03-01 · 2 项", "关联工单 WO250301",
            "江南特钢 · YC6L曲轴", "加急", "待开始", "关联工单 WO250302", "江南特钢 · 6105", "已完成", "数量 40 · 到货 38 · 下单 2025-02-10 · 1 项",
        ).forEach { assertTrue(it, it in list) }
        app.click("CG250301-01")
        app.waitFor("采购明细")
        val detail = app.screenText()
        // Item 1's line shows 60 ordered, 40 sent for heat treatment, 20 done and nothing
        // inspected or received.
        listOf("4102曲轴 / 4102", "数量 60 · 已发热处理 40 · 热处理完成 20 · 已检验 0 · 入库 0", "热处理 恒达热处理", "6105曲轴 / 6105", "检验入库")
            .forEach { assertTrue(it, it in detail) }
        assertFalse("YC6L曲轴" in detail)
    }

    @Test
    fun sendsASelectedItemToHeatTreatmentAfterTheChecks() {
        openOrder("CG250301-01")
        tap("发热处理")
        // The checks come in a fixed order: the supplier first, then the selection, then a
        // positive quantity.
        app.click("保存")
        app.waitFor("请选择热处理厂家")
        inDialog("热处理厂家")
        inDialog("恒达热处理")
        app.click("保存")
        app.waitFor("请勾选要发货的产品")
        app.click("6105曲轴 / 6105 待发 20")
        // Selecting item 2 fills the quantity field with its remaining 20.
        assertTrue("[20]" in app.screenText())
        app.type("发货数量", "0")
        app.click("保存")
        app.waitFor("发货数量必须大于 0")
        // More than remains is cut down to what remains.
        app.type("发货数量", "25")
        app.click("保存")
        toast("已发货热处理")
        assertEquals(20.0, item(2).getDouble("heat_qty"), 0.0)
        assertEquals("恒达热处理", item(2).getString("heat_supplier_name"))
        // Item 1 was not selected, so its heat_qty stays 40.
        assertEquals(40.0, item(1).getDouble("heat_qty"), 0.0)
        val send = Db.table("heat_sends").single()
        // The single send record holds item 2, supplier 1 and the 20 actually sent.
        assertEquals(listOf(2, 1, 20.0), listOf(send.getInt("item_id"), send.getInt("heat_supplier_id"), send.getDouble("qty")))
        app.waitFor("数量 20 · 已发热处理 20")
    }

    @Test
    fun refusesToSendMoreThanRemainsOnTheServer() {
        openOrder("CG250301-01")
        tap("发热处理")
        inDialog("热处理厂家")
        inDialog("恒达热处理")
        app.click("全选")
        // Meanwhile someone else sends 15 of item 1's remaining 20.
        item(1).put("heat_qty", 55)
        app.click("保存")
        // Item 1 has 60 ordered and 55 now sent, so 5 remain and its quantity of 20 is refused.
        // The whole request fails: item 2 stays at 0 and no send record is written.
        app.waitFor("4102曲轴 发货数量超过待发数量 5")
        assertEquals(55.0, item(1).getDouble("heat_qty"), 0.0)
        assertEquals(0.0, item(2).getDouble("heat_qty"), 0.0)
        assertTrue(Db.table("heat_sends").isEmpty())
    }

    @Test
    fun inspectsHeatTreatedItemsAndPutsTheQualifiedIntoStock() {
        openOrder("CG250301-01")
        tap("检验入库")
        // 20 are waiting: heat done 20 minus 0 inspected.
        app.waitFor("待检 20")
        app.type("合格数量", "25")
        app.click("保存")
        // 25 is more than the 20 being inspected, so it is refused before anything is stored.
        toast("合格数量须在 0 到检验数量之间")
        app.type("合格数量", "18")
        app.type("硬度要求", "HRC52-58")
        app.type("硬度值", "55")
        app.type("硬度结论", "合格")
        app.type("不合格处置", "2件返工")
        app.type("备注", "首批")
        app.click("保存")
        toast("检验入库成功")
        // Product 1's stock rises by the 18 qualified pieces to 58.
        assertEquals(58.0, Db.get("products", 1).getDouble("stock"), 0.0)
        val record = Db.table("stock_records").single()
        // The remark joins the purchase order number and the note.
        assertEquals(listOf(1, "in", 18.0, 58.0, "CG250301-01 首批", "王主管"),
            listOf(record.getInt("product_id"), record.getString("type"), record.getDouble("change_qty"), record.getDouble("stock_after"), record.getString("remark"), record.getString("creator_name")))
        val inspection = Db.table("heat_inspections").single()
        assertEquals(listOf(20.0, 18.0, "HRC52-58", "55", "合格", "2件返工"),
            listOf("check_qty", "qualified_qty", "hardness_req", "hardness_value", "hardness_result", "disposition").map { inspection.get(it) })
        // inspected_qty counts all 20 checked, while received counts only the 18 qualified.
        assertEquals(listOf(20.0, 18.0), listOf(item(1).getDouble("inspected_qty"), item(1).getDouble("received")))
        app.waitFor("到货 18")
        // With nothing left to inspect, the 检验入库 action disappears.
        ui.waitUntil(5_000) { ui.onAllNodesWithText("检验入库").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun marksHeatDoneAndReceivesIntoStock() {
        openOrder("CG250301-01")
        tap("热处理完成")
        toast("热处理已完成")
        // Marking done covers everything sent, raising heat_done_qty from 20 to 40.
        assertEquals(40.0, item(1).getDouble("heat_done_qty"), 0.0)
        app.waitFor("热处理完成 40")
        tap("直接入库")
        toast("已入库")
        // Direct receipt takes heat done 40 minus inspected 0, so 40 go into stock, taking it from
        // 40 to 80.
        assertEquals(listOf(40.0, 40.0), listOf(item(1).getDouble("inspected_qty"), item(1).getDouble("received")))
        assertEquals(80.0, Db.get("products", 1).getDouble("stock"), 0.0)
        val record = Db.table("stock_records").single()
        assertEquals(listOf("in", 40.0, 80.0), listOf(record.getString("type"), record.getDouble("change_qty"), record.getDouble("stock_after")))
        app.waitFor("到货 40")
        tap("直接入库")
        // A second receipt finds nothing left and adds no ledger entry.
        toast("没有可入库的数量")
        assertEquals(1, Db.table("stock_records").size)
    }

    @Test
    fun deletesAnOrderAfterTheConfirm() {
        openOrder("CG250305-01")
        tap("删除")
        app.waitFor("确定删除采购单 CG250305-01？")
        inDialog("删除")
        toast("已删除")
        app.waitFor("CG250301-01")
        assertFalse("CG250305-01" in app.screenText())
        assertNull(Db.find("purchase_orders", 2))
        // Deleting order 2 also removes its items.
        assertTrue(Db.table("purchase_order_items").none { it.optInt("po_id") == 2 })
    }
}
