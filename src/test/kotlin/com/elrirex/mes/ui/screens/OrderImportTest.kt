/*
 * Tests the order import screen: loading CSV text from a picked file, parsing it into a preview
 * with per-line problems, a default routing for lines that name none, and importing draft work
 * orders. The shared text has a header and three data lines; the first two are valid and the third
 * names product model 9999, which is reported, so every preview here lists 2 orders and one
 * problem. openWith and preview are the shared steps, and preview waits for the 2-order header
 * before any test reads the screen.
 */
package com.elrirex.mes.ui.screens

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.core.content.FileProvider
import com.elrirex.mes.AppHarness
import com.elrirex.mes.stub.Db
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

/** A tall screen, so the field, the problems and the preview are laid out at once. */
@Config(qualifiers = "h2000dp")
class OrderImportTest : AppHarness() {
    private val text = """
        客户,客户单号,型号,数量,交期,工艺路线,备注
        潍柴动力,WC-9001,4102,60,2025-06-30
        玉柴机器,YC-2001,YC6L,15,2025/7/5,YC6L加工路线,首批
        潍柴动力,WC-9002,9999,10,2025-07-01
    """.trimIndent()

    private fun openWith(orders: String) {
        login("manager")
        app.open("order_import")
        app.type("订单文本", orders)
    }

    private fun preview() {
        app.click("解析预览")
        app.waitFor("预览（2 条）")
    }

    @Test
    fun loadsAFileAndResetClearsTextAndPreview() {
        login("manager")
        app.open("order_import")
        app.click("选择文件")
        val started = shadowOf(ui.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        // The file begins with a byte order mark; the check that the field shows exactly [$text]
        // requires it to be gone from the loaded text.
        val file = File(ui.activity.cacheDir, "pick/orders.csv").apply { parentFile!!.mkdirs(); writeBytes(("\uFEFF" + text).toByteArray()) }
        // The authority passed here must match a FileProvider the app declares, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(ui.activity, "com.elrirex.mes.fileprovider", file)
        shadowOf(ui.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        app.waitFor("玉柴机器,YC-2001")
        assertTrue("[$text]" in app.screenText())
        preview()
        app.click("清空")
        // The reset is checked by three absences: the loaded text, the preview header and the
        // problem line.
        ui.waitUntil(5_000) { app.screenText().let { "YC-2001" !in it && "预览（" !in it && "第4行" !in it } }
    }

    @Test
    fun theDefaultRoutingGoesToLinesThatNameNone() {
        openWith(text)
        app.click("默认工艺路线")
        app.click("4102标准路线")
        preview()
        val shown = app.screenText()
        assertTrue(shown, "工艺路线：4102标准路线" in shown)
        assertTrue(shown, "工艺路线：YC6L加工路线 · 备注：首批" in shown)
    }

    @Test
    fun previewListsTheOrdersAndReportsTheBadLineWithoutImporting() {
        openWith(text)
        preview()
        val shown = app.screenText()
        listOf("第2行 · 潍柴动力 · WC-9001", "4102曲轴 / 4102 · 60 件 · 交期 2025-06-30", "工艺路线：未指定",
            "第3行 · 玉柴机器 · YC-2001", "交期 2025-07-05", "问题（1 行，不导入）", "第4行：产品不存在：9999", "导入 2 条")
            .forEach { assertTrue(it, it in shown) }
        // The 5 work orders from before are still all there, so previewing creates none.
        assertEquals(5, Db.table("work_orders").size)
    }

    @Test
    fun importCreatesDraftWorkOrdersThatTheWorkOrdersListShows() {
        openWith(text)
        preview()
        app.click("导入 2 条")
        ui.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == "已导入 2 个工单" }
        // Dropping the 5 existing orders leaves only the imported ones. Routing 0 on the first
        // line means none was given, while the second line's named routing resolves to 4; products
        // resolve to ids 1 and 3.
        val made = Db.table("work_orders").drop(5)
        assertEquals(listOf("WC-9001", "YC-2001"), made.map { it.getString("customer_order_no") })
        assertEquals(listOf(1, 3), made.map { it.getInt("product_id") })
        assertEquals(listOf(0, 4), made.map { it.getInt("routing_id") })
        assertTrue(made.all { it.getString("status") == "draft" })
        // The text and preview are gone; the line that was not imported stays listed.
        ui.waitUntil(5_000) { app.screenText().let { "预览（" !in it && "第4行：产品不存在：9999" in it } }
        app.open("work_orders")
        app.waitFor(made[0].getString("order_no"))
        app.waitFor("玉柴机器 · YC6L曲轴 / YC6L")
        app.waitFor("15 件 · 交期 2025-07-05")
    }
}
