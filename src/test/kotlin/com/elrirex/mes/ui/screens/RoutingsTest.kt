/*
 * Exercises the routings screen as manager against the stub Db's routings table, which starts with
 * four rows. newRouting opens an empty editor with a name and product, and pick taps a labelled
 * select inside the dialog and then an option. Tests cover list and search, a create then edit
 * round trip checked down to the stored step fields, the editor's refusals, and delete behind a
 * confirm.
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
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.elrirex.mes.AppHarness
import com.elrirex.mes.stub.Db
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.annotation.Config

/** Routings: list and search, create and edit with steps, the editor's refusals, delete. */
@Config(qualifiers = "h2000dp")
class RoutingsTest : AppHarness() {
    private fun gone(text: String) = ui.waitUntil(15_000) { ui.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    private fun openRoutings() {
        login("manager")
        app.open("routings")
        app.waitFor("4102标准路线")
    }

    /**
     * Restricts the match to dialog nodes, since the same label, such as 删除, also appears on the
     * list behind the dialog.
     */
    private fun inDialog(text: String) = ui.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    /** Opens the picker or select labelled [label] (the [index]th in the editor) and picks [option]. */
    private fun pick(label: String, option: String, index: Int = 0) {
        // index chooses among same-labelled fields; for example, 1 is the second step's 工序 select
        // once two steps are added.
        ui.onAllNodes(hasText(label) and hasAnyAncestor(isDialog()))[index].performClick()
        ui.waitForIdle()
        ui.onNode(hasText(option)).performClick()
        ui.waitForIdle()
    }

    private fun newRouting() {
        ui.onNodeWithText("新增", useUnmergedTree = true).performClick()
        app.waitFor("新增工艺路线")
        app.type("路线名称", "4102试制路线")
        pick("适用产品", "4102曲轴")
    }

    @Test
    fun listsRoutingsAndSearches() {
        openRoutings()
        app.waitFor("6105曲轴 / 6105 · 6 道工序")
        app.waitFor("已用 2 单")
        // The search box is the only text field on the list; YC6L filters out the 4102 routing.
        ui.onNode(hasSetTextAction()).performTextReplacement("YC6L")
        gone("4102标准路线")
        app.waitFor("YC6L曲轴 / YC6L · 4 道工序")
    }

    @Test
    fun createsAndEditsARoutingWithSteps() {
        openRoutings()
        newRouting()
        app.click("添加工序")
        pick("工序", "GX04")
        app.type("标准工时(h)", "0.8")
        app.type("工序单价", "12")
        pick("是否需质检", "需要")
        app.click("保存")
        gone("新增工艺路线")
        app.waitFor("4102试制路线")
        // single fails unless exactly one row has the new name; the product 4102曲轴 is stored as
        // product_id 1, and GX04 as process_id 4 with its name copied into the step.
        val row = Db.table("routings").single { it.optString("name") == "4102试制路线" }
        assertEquals(1, row.optInt("product_id"))
        val step = row.getJSONArray("steps").getJSONObject(0)
        assertEquals(4, step.optInt("process_id"))
        assertEquals("磨主轴颈", step.optString("process_name"))
        assertEquals(0.8, step.optDouble("std_hours"), 0.0)
        assertEquals(12.0, step.optDouble("unit_price"), 0.0)
        assertEquals(1, step.optInt("require_inspect"))

        // The newest routing is listed first; its steps come back into the editor.
        ui.onAllNodesWithText("编辑").onFirst().performClick()
        app.waitFor("编辑工艺路线")
        app.type("路线名称", "4102试制路线B")
        app.type("标准工时(h)", "1.5")
        app.click("保存")
        gone("编辑工艺路线")
        app.waitFor("4102试制路线B")
        // Re-reads the same id to show the edit updated the row; 5 is the four starting routings
        // plus the created one.
        val saved = Db.get("routings", row.optInt("id"))
        assertEquals(1, saved.optInt("product_id"))
        assertEquals(1, saved.getJSONArray("steps").length())
        assertEquals(1.5, saved.getJSONArray("steps").getJSONObject(0).optDouble("std_hours"), 0.0)
        assertEquals(5, Db.table("routings").size)
    }

    @Test
    fun refusesMissingRepeatedOrEmptyValuedSteps() {
        openRoutings()
        newRouting()
        app.click("保存")
        app.waitFor("至少填写一道工序")
        app.click("添加工序")
        app.click("添加工序")
        pick("工序", "GX04", 0)
        pick("工序", "GX04", 1)
        app.click("保存")
        app.waitFor("同一路线内工序不可重复")
        pick("工序", "GX05", 1)
        // Only the first step's hours and price are filled, so the second step's empty values
        // trigger the last refusal.
        ui.onAllNodes(hasText("标准工时(h)") and hasSetTextAction())[0].performTextInput("0.8")
        ui.onAllNodes(hasText("工序单价") and hasSetTextAction())[0].performTextInput("12")
        app.click("保存")
        app.waitFor("请补齐每道工序的标准工时和单价")
        inDialog("新增工艺路线").assertExists()
        // Every refusal keeps the dialog open and stores nothing.
        assertEquals(4, Db.table("routings").size)
    }

    @Test
    fun deletesAfterTheConfirm() {
        openRoutings()
        // The first delete button belongs to the top row, YC6L加工路线, whose id is 4.
        ui.onAllNodesWithText("删除").onFirst().performClick()
        app.waitFor("确定删除工艺路线「YC6L加工路线」吗？")
        inDialog("删除").performClick()
        gone("YC6L加工路线")
        assertNull(Db.find("routings", 4))
        app.waitFor("4102标准路线")
    }
}
