/*
 * Exercises the BOM module against the stub data: the list's product and line-count subtitles and
 * keyword search, creating a BOM and then editing its lines, deleting one after its confirm, and
 * the editor's refusals. Helpers pick options inside the editor dialog and read a BOM's stored
 * lines back as (material id, quantity) pairs, so each UI step is checked against the saved rows.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.elrirex.mes.AppHarness
import com.elrirex.mes.stub.Db
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.annotation.Config

/** BOMs: list and search, create and edit with material lines, delete, the editor's checks. */
@Config(qualifiers = "h2000dp")
class BomsTest : AppHarness() {
    /**
     * Waits up to 15 s until no node shows exactly this text; used to know a dialog has closed or
     * a row has left the list.
     */
    private fun gone(text: String) = ui.waitUntil(15_000) { ui.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    private fun openBoms() {
        login("manager")
        app.open("boms")
        app.waitFor("4102曲轴BOM")
    }

    private fun add() {
        // The add button's label is only in the unmerged tree.
        ui.onNodeWithText("新增 BOM", useUnmergedTree = true).performClick()
        app.waitFor("物料明细")
    }

    /** Opens the editor's [index]-th picker labelled [label] and picks [option]. */
    private fun pick(label: String, option: String, index: Int = 0) {
        // Limiting matches to dialog descendants keeps the list behind the editor out; once two
        // material lines exist, index 1 is the newer line's picker.
        ui.onAllNodes(hasText(label) and hasAnyAncestor(isDialog()))[index].performClick()
        app.click(option)
    }

    /** The BOM's lines as (material id, quantity). */
    private fun lines(bom: JSONObject) = Db.table("bom_items").filter { it.optInt("bom_id") == bom.optInt("id") }
        .map { it.optInt("material_id") to it.optDouble("quantity") }

    @Test
    fun listsBomsWithProductAndLineCountAndSearches() {
        openBoms()
        app.waitFor("4102曲轴 / 4102 · 2 行物料")
        app.waitFor("6105曲轴 / 6105 · 1 行物料")
        // The search field has to be the only text-input node on the list, since onNode fails when
        // several match.
        val search = ui.onNode(hasSetTextAction())
        search.performTextReplacement("6105")
        gone("4102曲轴BOM")
        app.waitFor("6105曲轴BOM")
        // A keyword matching no BOM leaves only the empty-list text.
        search.performTextReplacement("没有这个")
        app.waitFor("暂无 BOM 数据")
    }

    @Test
    fun createsAndEditsABomWithItsLines() {
        openBoms()
        add()
        pick("产品", "YC6L曲轴")
        app.type("BOM 名称", "YC6L曲轴BOM")
        app.click("新增物料行")
        pick("物料", "平衡块")
        app.type("单件用量", "2")
        app.click("保存")
        gone("物料明细")
        app.waitFor("YC6L曲轴 / YC6L · 1 行物料")
        val bom = Db.table("boms").single { it.optString("name") == "YC6L曲轴BOM" }
        assertEquals(3, bom.optInt("product_id"))
        // Picking YC6L曲轴 and 平衡块 is expected to store product 3 and a single line of material 3
        // with quantity 2.0.
        assertEquals(listOf(3 to 2.0), lines(bom))

        // The newest BOM is listed first; its saved line loads into the editor.
        ui.onAllNodesWithText("编辑").onFirst().performClick()
        app.waitFor("编辑 BOM")
        app.waitFor("平衡块")
        app.click("新增物料行")
        pick("物料", "防锈油", 1)
        ui.onAllNodes(hasSetTextAction() and hasText("单件用量"))[1].performTextInput("0.5")
        // Deleting row 0 drops the loaded 平衡块 line, leaving only the new 防锈油 line, so the saved
        // lines become (4, 0.5) while the BOM count stays 3, two seeded plus this one: the edit
        // replaced lines instead of adding a BOM.
        ui.onAllNodesWithContentDescription("删除行")[0].performClick()
        app.click("保存")
        gone("编辑 BOM")
        app.waitFor("YC6L曲轴 / YC6L · 1 行物料")
        assertEquals(listOf(4 to 0.5), lines(bom))
        assertEquals(3, Db.table("boms").size)
    }

    @Test
    fun deletesABomAfterTheConfirm() {
        openBoms()
        // The first 删除 in the list belongs to 6105曲轴BOM, as the confirm text checks.
        ui.onAllNodesWithText("删除").onFirst().performClick()
        app.waitFor("确定删除 BOM「6105曲轴BOM」吗？")
        // The dialog's own 删除 button, told apart from the list's by its dialog ancestor.
        ui.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
        gone("6105曲轴BOM")
        assertNull(Db.find("boms", 2))
        // BOM 2's line goes with it; both remaining lines belong to BOM 1.
        assertEquals(listOf(1, 1), Db.table("bom_items").map { it.optInt("bom_id") })
        app.waitFor("4102曲轴BOM")
    }

    @Test
    fun refusesABomWithoutProductNameOrValidLine() {
        openBoms()
        add()
        // The checks come one at a time in this order: product, then name, then at least one line.
        app.click("保存")
        app.waitFor("请选择产品")
        pick("产品", "YC6L曲轴")
        app.click("保存")
        app.waitFor("BOM 名称不能为空")
        app.type("BOM 名称", "空BOM")
        app.click("保存")
        app.waitFor("请至少填写一行物料明细")
        // A line without a quantity is no valid line either.
        app.click("新增物料行")
        pick("物料", "平衡块")
        app.click("保存")
        app.waitFor("请至少填写一行物料明细")
        app.waitFor("物料明细")
        // No attempt saved anything, so only the two seeded BOMs remain.
        assertEquals(2, Db.table("boms").size)
    }
}
