/*
 * Tests the products screen: filtering by part type and keyword, the low-stock color, creating and
 * editing a product, adjusting stock with its ledger entry, refusing bad quantities, and deleting
 * after a confirm. The label strings are kept as escapes and compared exactly against the screen,
 * so they must match the screen's text character for character. rowAction picks a row's button by
 * index; index 1 is the product with id 2 in the adjust and delete tests.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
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
import androidx.compose.ui.text.TextLayoutResult
import com.elrirex.mes.AppHarness
import com.elrirex.mes.stub.Db
import com.elrirex.mes.ui.theme.redAlert
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** The products screen (module products): list, editor, stock adjustment, delete. */
@Config(qualifiers = "h2000dp")
class ProductsTest : AppHarness() {
    // The screen's texts, as its source writes them.
    private val custom = "\u975e\u6807\u4ef6"
    private val all = "\u5168\u90e8"
    private val add = "\u65b0\u589e\u4ea7\u54c1"
    private val adjust = "\u8c03\u6574\u5e93\u5b58"
    private val edit = "\u7f16\u8f91"
    private val delete = "\u5220\u9664"
    private val adjustTitle = "\u5e93\u5b58\u8c03\u6574 \u00b7 6105"
    private val badQty = "\u8bf7\u8f93\u5165\u6709\u6548\u6570\u91cf"

    /**
     * Polls for up to 15 seconds until no node contains the text, which is how disappearing rows
     * and closing dialogs are detected.
     */
    private fun gone(text: String) = ui.waitUntil(15_000) { ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }
    /**
     * Restricts a match to a dialog, because the same label can also appear on the screen behind
     * it.
     */
    private fun inDialog(text: String) = ui.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    private fun openProducts(user: String = "manager") {
        login(user)
        app.open("products")
        app.waitFor("YC6L曲轴")
    }

    /** Clicks the [n]th (0-based) button with this text, one per row. */
    private fun rowAction(text: String, n: Int) {
        // The index counts matching nodes in tree order, one per row, so n selects the row;
        // waitForIdle lets the dialog or deletion settle before the next step.
        ui.onAllNodesWithText(text)[n].performClick()
        ui.waitForIdle()
    }

    private fun textColor(text: String): Color {
        val results = ArrayList<TextLayoutResult>()
        // The color is read by invoking GetTextLayoutResult on the unmerged text node; single()
        // fails unless exactly one layout result comes back.
        ui.onNode(hasText(text), useUnmergedTree = true).fetchSemanticsNode().config
            .getOrNull(SemanticsActions.GetTextLayoutResult)?.action?.invoke(results)
        return results.single().layoutInput.style.color
    }

    @Test
    fun listsByPartTypeAndKeywordAndMarksLowStock() {
        openProducts("worker")
        // 6105: stock 5 under min_stock 10; the weight is in kg, not the counting unit.
        assertEquals(redAlert, textColor("5"))
        app.waitFor("41.2 kg")
        // onFirst is used because the filter label can occur more than once on the screen.
        ui.onAllNodesWithText(custom).onFirst().performClick()
        gone("6105曲轴")
        app.waitFor("YC6L曲轴")
        ui.onAllNodesWithText(all).onFirst().performClick()
        // Replacing the search text with a material keyword hides the product that does not match
        // it.
        ui.onNode(hasSetTextAction()).performTextReplacement("48MnV")
        gone("YC6L曲轴")
        app.waitFor("6105曲轴")
        // Workers see the list only.
        assertEquals(0, ui.onAllNodesWithText(add, useUnmergedTree = true).fetchSemanticsNodes().size)
        assertEquals(0, ui.onAllNodesWithText(edit).fetchSemanticsNodes().size)
    }

    @Test
    fun createsAndEditsAProduct() {
        openProducts()
        ui.onNodeWithText(add, useUnmergedTree = true).performClick()
        app.type("\u4ea7\u54c1\u7f16\u53f7", "QZ-490")
        app.type("\u4ea7\u54c1\u540d\u79f0", "490曲轴")
        // The model field is matched by its label together with a set-text action inside the
        // dialog, since that label text is not unique on the screen.
        ui.onNode(hasSetTextAction() and hasText("\u578b\u53f7") and hasAnyAncestor(isDialog())).performTextReplacement("490")
        app.type("\u5355\u4ef6\u91cd\u91cf", "18.5")
        app.type("\u671f\u521d\u6210\u54c1\u5e93\u5b58", "12")
        // The field is below the fold of the dialog, so it is scrolled into view first; picking
        // 4102曲轴 stores blank_product_id 1.
        inDialog("\u5171\u7528\u6bdb\u576f\u578b\u53f7").performScrollTo().performClick()
        inDialog("4102曲轴").performClick()
        app.click("\u4fdd\u5b58")
        gone(add)
        app.waitFor("490曲轴")
        val row = Db.table("products").single { it.optString("code") == "QZ-490" }
        assertEquals(12.0, row.getDouble("stock"), 0.0)
        assertEquals(18.5, row.getDouble("weight"), 0.0)
        assertEquals(1, row.getInt("blank_product_id"))
        assertEquals("490", row.getString("model"))

        rowAction(edit, 0)
        app.waitFor("\u7f16\u8f91\u4ea7\u54c1")
        // The edit dialog has no initial-stock field, so editing cannot change stock, which stays
        // 12.
        assertEquals(0, ui.onAllNodesWithText("\u671f\u521d\u6210\u54c1\u5e93\u5b58").fetchSemanticsNodes().size)
        app.type("\u4ea7\u54c1\u540d\u79f0", "490短曲轴")
        app.click("\u4fdd\u5b58")
        gone("\u7f16\u8f91\u4ea7\u54c1")
        app.waitFor("490短曲轴")
        assertEquals("490短曲轴", Db.get("products", row.getInt("id")).getString("name"))
        assertEquals(12.0, Db.get("products", row.getInt("id")).getDouble("stock"), 0.0)
    }

    @Test
    fun adjustsStockAndWritesTheLedger() {
        openProducts()
        rowAction(adjust, 1)
        app.waitFor(adjustTitle)
        app.type("\u6570\u91cf", "8")
        app.type("\u5907\u6ce8", "补货")
        app.click("\u4fdd\u5b58")
        gone(adjustTitle)
        // Adding 8 to the 5 in stock gives the 13 shown and stored.
        ui.onNodeWithText("13").assertExists()
        assertEquals(13.0, Db.get("products", 2).getDouble("stock"), 0.0)
        val record = Db.table("stock_records").single()
        // One ledger entry records product 2, type in, the change of 8 and the remark.
        assertEquals(listOf(2, "in", 8.0, "补货"), listOf(record.getInt("product_id"), record.getString("type"), record.getDouble("change_qty"), record.getString("remark")))
    }

    @Test
    fun refusesBadQuantities() {
        openProducts()
        rowAction(adjust, 1)
        // Zero moves nothing in or out: the screen refuses it before asking the server.
        app.type("\u6570\u91cf", "0")
        app.click("\u4fdd\u5b58")
        app.waitFor(badQty)
        app.type("\u6570\u91cf", "-3")
        app.click("\u4fdd\u5b58")
        app.waitFor(badQty)
        // More out than in stock: the server refuses, the dialog stays with its reason.
        inDialog("\u7c7b\u578b").performClick()
        app.click("\u51fa\u5e93")
        app.type("\u6570\u91cf", "6")
        app.click("\u4fdd\u5b58")
        app.waitFor("库存不足")
        // The refused withdrawal leaves stock at 5 and writes no ledger entry.
        assertEquals(5.0, Db.get("products", 2).getDouble("stock"), 0.0)
        assertTrue(Db.table("stock_records").isEmpty())
    }

    @Test
    fun deletesAfterTheConfirm() {
        openProducts()
        rowAction(delete, 1)
        app.waitFor("6105曲轴 / 6105")
        inDialog(delete).performClick()
        gone("6105曲轴")
        assertNull(Db.find("products", 2))
        // Deleting one of the 3 products leaves 2.
        assertEquals(2, Db.table("products").size)
    }
}
