package com.elrirex.mes.ui.screens

import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.elrirex.mes.AppHarness
import com.elrirex.mes.data.Api
import com.elrirex.mes.stub.Db
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** The stock screen (module stock): summary per product, stock adjust, the ledger. */
@Config(qualifiers = "h2000dp")
class StockTest : AppHarness() {
    private fun count(text: String) = ui.onAllNodesWithText(text).fetchSemanticsNodes().size
    private fun gone(text: String) = ui.waitUntil(15_000) { count(text) == 0 }

    private fun openStock(user: String) {
        login(user)
        app.open("stock")
        app.waitFor("4102曲轴 / 4102")
    }

    /** Clicks the [n]th (0-based) chip with this text; rows are YC6L, 6105, 4102. */
    private fun rowAction(text: String, n: Int) {
        ui.onAllNodesWithText(text)[n].performClick()
        ui.waitForIdle()
    }

    /** Picks the tab with exactly this text. */
    private fun tab(text: String) {
        ui.onAllNodesWithText(text).filter(hasClickAction()).onFirst().performClick()
        ui.waitForIdle()
    }

    @Test
    fun showsTheSummaryWithReservedAndInProductionAndLowStock() {
        openStock("worker")
        // 6105: in production = the released order's last step still to do (20), reserved = unshipped orders (20).
        app.waitFor("毛坯 0 · 成品 5 · 在制 20 · 订单 20")
        app.waitFor("剩余可支配 5 件")
        // 4102: the in-progress order's last step has 100 to go; two orders reserve 150.
        app.waitFor("毛坯 120 · 成品 40 · 在制 100 · 订单 150")
        app.waitFor("剩余可支配 110 件")
        assertEquals(1, count("库存不足"))
        // Workers only look.
        assertEquals(0, count("库存调整"))
    }

    @Test
    fun managerAdjustsStockAndBadQuantitiesAreRefused() {
        openStock("manager")
        rowAction("库存调整", 1)
        app.waitFor("库存调整 · 6105")
        app.type("数量", "0")
        app.click("保存")
        app.waitFor("请输入有效数量")
        assertTrue(Db.table("stock_records").isEmpty())
        app.type("数量", "8")
        app.type("备注", "补货")
        app.click("保存")
        gone("库存调整 · 6105")
        app.waitFor("毛坯 0 · 成品 13 · 在制 20 · 订单 20")
        assertEquals(13.0, Db.get("products", 2).getDouble("stock"), 0.0)
        // The adjust is in the product's ledger.
        rowAction("查看流水", 1)
        app.waitFor("补货")
        app.waitFor("+8")
        app.waitFor("王主管")
    }

    @Test
    fun ledgerShowsEveryKindOfChangeNewestFirstAndPerProduct() {
        login("manager")
        // A product adjust, a report on the order's last step, a heat-treatment stock-in.
        Api.post("products/2/adjust", JSONObject().put("type", "out").put("change_qty", 2).put("remark", "样件"))
        Api.post("tasks/3/start")
        Api.post("report", JSONObject().put("task_id", 3).put("report_qty", 5).put("qualified_qty", 5).put("defect_qty", 0))
        Db.insert("stock_records", JSONObject().put("product_id", 1).put("product_name", "4102曲轴").put("model", "4102")
            .put("type", "heat_in").put("change_qty", 30).put("remark", "热处理入库").put("created_at", "2026-01-05 10:00:00"))
        app.open("stock")
        app.waitFor("4102曲轴 / 4102")
        tab("流水")
        app.waitFor("样件")
        val text = app.screenText()
        val order = listOf("热处理入库", "WO250301 报工入库", "样件").map { text.indexOf(it) }
        assertEquals(order.sorted(), order)
        assertTrue(text.contains("-2") && text.contains("+5") && text.contains("系统 · 2026-01-05"))

        tab("库存")
        rowAction("查看流水", 2)
        app.waitFor("热处理入库")
        app.waitFor("WO250301 报工入库")
        assertEquals(0, count("样件"))
    }
}
