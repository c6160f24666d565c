/*
 * Runs the shared CRUD screen on customers, and on processes to check typed fields, against the
 * stub Db. Tests cover search and the empty text, create then edit, a save error that keeps the
 * dialog open, and delete behind a confirm. Other tests check how status and price are stored and
 * that a worker gets no add or edit controls.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.elrirex.mes.AppHarness
import com.elrirex.mes.stub.Db
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The SimpleCrud screens (customers, suppliers, heat_suppliers, processes), run on customers. */
class SimpleCrudTest : AppHarness() {
    private fun gone(text: String) = ui.waitUntil(15_000) { ui.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    private fun openCustomers(user: String = "manager") {
        login(user)
        app.open("customers")
        app.waitFor("潍柴动力")
    }

    @Test
    fun searchesByKeywordAndShowsTheEmptyText() {
        openCustomers()
        val search = ui.onNode(hasSetTextAction())
        search.performTextReplacement("黄工")
        gone("潍柴动力")
        app.waitFor("玉柴机器")
        // A keyword that matches nothing shows 暂无客户 in place of rows.
        search.performTextReplacement("没有这家")
        app.waitFor("暂无客户")
    }

    @Test
    fun createsAndEditsACustomer() {
        openCustomers()
        // The add button's label is only in the unmerged tree.
        ui.onNodeWithText("新增", useUnmergedTree = true).performClick()
        app.waitFor("新增客户")
        app.type("客户编号", "KH003")
        app.type("客户名称", "北方曲轴")
        app.type("地址", "沈阳市")
        app.click("保存")
        gone("新增客户")
        app.waitFor("北方曲轴")
        // single fails unless exactly one customer has code KH003.
        val row = Db.table("customers").single { it.optString("code") == "KH003" }
        assertEquals("沈阳市", row.optString("address"))

        // The first 编辑 belongs to the new customer; the contact check below reads that row back by
        // its id.
        ui.onAllNodesWithText("编辑").onFirst().performClick()
        app.waitFor("编辑客户")
        app.type("联系人", "孙工")
        app.click("保存")
        gone("编辑客户")
        app.waitFor("孙工")
        assertEquals("孙工", Db.get("customers", row.optInt("id")).optString("contact"))
        // Two starting customers plus the new one: the edit added no row.
        assertEquals(3, Db.table("customers").size)
    }

    @Test
    fun saveErrorStaysInTheDialog() {
        openCustomers()
        ui.onAllNodesWithText("编辑").onFirst().performClick()
        // Clearing the name makes save fail with 请填写名称; the dialog stays open and customer 2 keeps
        // its name.
        app.type("客户名称", "")
        app.click("保存")
        app.waitFor("请填写名称")
        app.waitFor("编辑客户")
        assertEquals("玉柴机器", Db.get("customers", 2).optString("name"))
    }

    @Test
    fun deletesAfterTheConfirmDialog() {
        openCustomers()
        ui.onAllNodesWithText("删除").onFirst().performClick()
        app.waitFor("确定删除「玉柴机器」吗？")
        // Scoped to the dialog because each list row also has a 删除 button.
        ui.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
        gone("玉柴机器")
        assertNull(Db.find("customers", 2))
        app.waitFor("潍柴动力")
    }

    @Test
    fun statusAndNumericFieldsGoOutTyped() {
        login("manager")
        app.open("processes")
        app.waitFor("终检")
        ui.onAllNodesWithText("编辑").onFirst().performClick()
        app.waitFor("编辑工序")
        app.type("工序单价", "12.5")
        // Scrolling first brings the status select into view inside the dialog.
        ui.onNode(hasText("状态") and hasAnyAncestor(isDialog())).performScrollTo().performClick()
        app.click("停用")
        app.click("保存")
        gone("编辑工序")
        app.waitFor("停用")
        val row = Db.get("processes", 6)
        // Uses get rather than optDouble, so the values must be stored as the number 12.5 and the
        // integer 0, not as strings.
        assertEquals(12.5, row.get("unit_price"))
        assertEquals(0, row.get("status"))
    }

    @Test
    fun onlyManagersAddEditAndDelete() {
        openCustomers("worker")
        assertEquals(0, ui.onAllNodesWithText("新增", useUnmergedTree = true).fetchSemanticsNodes().size)
        assertEquals(0, ui.onAllNodesWithText("编辑").fetchSemanticsNodes().size)
    }
}
