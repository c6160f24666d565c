/*
 * Tests the materials module against four seeded materials, listed newest first so row indices
 * pick them: 防锈油, 平衡块, 48MnV圆钢, 42CrMo圆钢. It covers keyword search and the low-stock mark, the
 * worker's read-only view, creating and editing, stock in and out with their checks, and delete
 * after a confirm. Dialog fields are filled by label inside the dialog, so the list behind never
 * matches.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.elrirex.mes.AppHarness
import com.elrirex.mes.stub.Db
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** The materials screen (module materials): list, editor, stock in / out, delete. */
@Config(qualifiers = "h2000dp")
class MaterialsTest : AppHarness() {
    /**
     * Matches substrings, so text that is part of a longer label still counts as present.
     */
    private fun gone(text: String) = ui.waitUntil(15_000) { ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }
    private fun count(text: String) = ui.onAllNodesWithText(text).fetchSemanticsNodes().size
    private fun inDialog(text: String) = ui.onNode(hasText(text) and hasAnyAncestor(isDialog()))
    /**
     * Replaces any text already in the field, so edits overwrite prefilled values.
     */
    private fun fill(label: String, value: String) =
        ui.onNode(hasSetTextAction() and hasText(label, substring = true) and hasAnyAncestor(isDialog())).performTextReplacement(value)

    private fun openMaterials(user: String = "manager") {
        login(user)
        app.open("materials")
        app.waitFor("42CrMo圆钢")
    }

    /** Clicks the [n]th (0-based) chip with this text, one per row (rows newest first). */
    private fun rowAction(text: String, n: Int) {
        ui.onAllNodesWithText(text)[n].performClick()
        // Lets the UI settle so the opened dialog is in place before the next lookup.
        ui.waitForIdle()
    }

    @Test
    fun listsWithKeywordAndMarksLowStock() {
        openMaterials("worker")
        // 48MnV: stock 300 under min_stock 500; 42CrMo feeds the running 4102 order (32 × 100).
        assertEquals(1, count("库存不足"))
        app.waitFor("在制需求 3200")
        // The keyword matches the specification, keeping 48MnV圆钢 and dropping 42CrMo圆钢.
        ui.onNode(hasSetTextAction()).performTextReplacement("Φ130")
        gone("42CrMo圆钢")
        app.waitFor("48MnV圆钢")
        // 48MnV圆钢 is still listed, so its low-stock mark stays.
        assertEquals(1, count("库存不足"))
        // Workers see the list only.
        assertEquals(0, ui.onAllNodesWithText("新增", useUnmergedTree = true).fetchSemanticsNodes().size)
        assertEquals(0, count("编辑"))
    }

    @Test
    fun createsAndEditsAMaterial() {
        openMaterials()
        ui.onNodeWithText("新增", useUnmergedTree = true).performClick()
        app.waitFor("新增物料")
        fill("物料编号", "WL005")
        fill("物料名称", "曲轴毛坯")
        fill("规格", "4102")
        fill("安全库存", "10")
        fill("期初库存", "25")
        app.click("保存")
        gone("新增物料")
        app.waitFor("曲轴毛坯 4102")
        val row = Db.table("materials").single { it.optString("code") == "WL005" }
        // 期初库存 becomes stock 25 and 安全库存 min_stock 10; the unit, never filled in, is expected as
        // 件.
        assertEquals(listOf(25.0, 10.0, "件"), listOf(row.getDouble("stock"), row.getDouble("min_stock"), row.getString("unit")))

        // The new material is the newest, so its chip comes first.
        rowAction("编辑", 0)
        app.waitFor("编辑物料")
        // The edit dialog has no opening-stock field, and the stock stays 25 after saving.
        assertEquals(0, count("期初库存"))
        fill("物料名称", "曲轴毛坯A")
        app.click("保存")
        gone("编辑物料")
        app.waitFor("曲轴毛坯A")
        assertEquals("曲轴毛坯A", Db.get("materials", row.getInt("id")).getString("name"))
        assertEquals(25.0, Db.get("materials", row.getInt("id")).getDouble("stock"), 0.0)
    }

    @Test
    fun stocksInAndRecordsIt() {
        openMaterials()
        // Index 2 is 48MnV圆钢, material 2.
        rowAction("库存调整", 2)
        app.waitFor("库存调整 · 48MnV圆钢")
        fill("数量", "250")
        fill("备注", "到货")
        app.click("保存")
        gone("库存调整 · 48MnV圆钢")
        // 550 is no longer under 500: the mark goes with the refreshed list.
        gone("库存不足")
        // 300 in stock plus 250 in gives 550.
        assertEquals(550.0, Db.get("materials", 2).getDouble("stock"), 0.0)
        val record = Db.table("material_records").single()
        // Exactly one record: material 2, type in, quantity 250, with its remark.
        assertEquals(listOf(2, "in", 250.0, "到货"), listOf(record.getInt("material_id"), record.getString("type"), record.getDouble("change_qty"), record.getString("remark")))
    }

    @Test
    fun refusesBadQuantities() {
        openMaterials()
        // Index 0 is 防锈油, material 4.
        rowAction("库存调整", 0)
        app.waitFor("库存调整 · 防锈油")
        // Nothing moves with 0: the screen refuses it before asking the server.
        fill("数量", "0")
        app.click("保存")
        app.waitFor("请输入大于 0 的数量")
        // More out than in stock: the server refuses, the dialog stays with its reason.
        inDialog("入库").performClick()
        // Switches the adjustment type from 入库 to 出库 through the dialog's menu.
        app.click("出库")
        fill("数量", "20")
        app.click("保存")
        ui.waitUntil(15_000) { ui.onAllNodes(hasText("库存不足") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        // 20 out exceeds the 12 in stock, so the stock is unchanged and no record is written.
        assertEquals(12.0, Db.get("materials", 4).getDouble("stock"), 0.0)
        assertTrue(Db.table("material_records").isEmpty())
    }

    @Test
    fun deletesAfterTheConfirm() {
        openMaterials()
        // Index 1 is 平衡块, material 3.
        rowAction("删除", 1)
        app.waitFor("确定删除物料「平衡块」吗？")
        inDialog("删除").performClick()
        gone("平衡块")
        assertNull(Db.find("materials", 3))
        // Four seeded minus the deleted one leaves 3.
        assertEquals(3, Db.table("materials").size)
    }
}
