/*
 * Tests the production plan screen: plans grouped by product with order counts and planned
 * quantities, expanding and collapsing a group, and editing one order's plan. The edit test checks
 * that an end date before the start is refused without storing anything, and that a valid save
 * stores the dates and status and updates the list. The tall screen from the Config qualifier
 * keeps the whole list laid out for screenText.
 */
package com.elrirex.mes.ui.screens

import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithText
import com.elrirex.mes.AppHarness
import com.elrirex.mes.stub.Db
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@Config(qualifiers = "h2000dp")
class PlansTest : AppHarness() {
    private fun openPlans() {
        login("manager")
        app.open("plans")
        app.waitFor("YC6L曲轴")
    }

    private fun shown(text: String) = ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun listsPlansGroupedByProductAndTogglesAGroup() {
        openPlans()
        val list = app.screenText()
        // A collapsed group shows its product, a summary of 2 orders and 150 planned pieces, the
        // item count and the expand hint.
        assertTrue(list, "4102曲轴\n4102\n工单 2 张 · 计划 150 件\n2 项\n展开 ▾" in list)
        assertTrue(list, "6105曲轴\n6105\n工单 2 张 · 计划 60 件" in list && "工单 1 张 · 计划 30 件" in list)
        // While collapsed, no order number of the group is shown.
        assertTrue(list, !shown("WO250301"))
        app.click("4102曲轴")
        app.waitFor("WO250303")
        // Expanding one group shows only its own orders; WO250304 belongs to the 6105 group and
        // stays hidden.
        assertTrue(shown("计划：2025-03-01 ~ 2025-04-25") && shown("收起 ▴") && !shown("WO250304"))
        app.click("4102曲轴")
        ui.waitUntil(5_000) { !shown("WO250301") }
        assertTrue(!shown("WO250303") && !shown("收起 ▴"))
    }

    @Test
    fun editsAPlanFromItsValuesAndRefusesAnEndBeforeTheStart() {
        openPlans()
        app.click("6105曲轴")
        app.click("WO250304")
        app.waitFor("编辑生产计划 WO250304")
        val form = app.screenText()
        assertTrue(form, "[2025-03-04]" in form && "[2025-05-15]" in form && "[待开始]" in form)
        app.type("计划结束", "2025-03-01")
        app.click("保存")
        app.waitFor("计划结束日期不能早于开始日期")
        val order = Db.get("work_orders", 4)
        // The refused save leaves work order 4 without any plan_end field.
        assertTrue(order.toString(), !order.has("plan_end"))
        app.type("计划结束", "2025-05-12")
        app.click("状态")
        app.click("进行中")
        app.click("保存")
        ui.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowToast.getTextOfLatestToast() == "生产计划已更新"
        }
        // The status chosen as 进行中 is stored as in_progress, next to the two dates.
        assertEquals(listOf("2025-03-04", "2025-05-12", "in_progress"), listOf("plan_start", "plan_end", "plan_status").map { order.getString(it) })
        app.waitFor("计划：2025-03-04 ~ 2025-05-12")
        assertTrue(!shown("编辑生产计划") && shown("进行中"))
    }
}
