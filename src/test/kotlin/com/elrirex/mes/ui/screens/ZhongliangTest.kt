/*
 * Tests of the crankshaft weight calculator. They fill the seven dimensions, switch the material
 * to 42CrMo, press 计算 and read the whole screen as text. The result block and one history entry
 * per successful calculation are checked. The tests also check the refusal on blank or non-numeric
 * input and what 重置 clears.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.elrirex.mes.AppHarness
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ZhongliangTest : AppHarness() {
    private fun open() {
        login("admin")
        app.open("zhongliang")
    }

    /** The form is longer than the screen: scroll to the node, then click it. */
    private fun tap(text: String) {
        ui.onNodeWithText(text).performScrollTo().performClick()
        ui.waitForIdle()
    }

    private fun fill() {
        app.type("曲轴总长", "1000")
        app.type("曲拐基础长度", "200")
        app.type("曲拐实际宽度", "100")
        app.type("R1", "60")
        app.type("R2", "50")
        app.type("偏心距", "30")
        app.type("曲轴外径实际尺寸", "250")
        // The material field shows its current choice; clicking it opens the list of materials.
        tap("45号钢（7.85 g/cm³）")
        app.click("42CrMo（7.82 g/cm³）")
    }

    private fun calculate() = tap("计算")

    @Test
    fun calculatesTheWeightAndAddsItToTheHistory() {
        open()
        fill()
        calculate()
        // Outer diameter 250 < 300 → 270; outer length 1000 - 220 + 20 = 800; crank 220 × 120 × (60 + 50 - 30 + 20 = 100).
        // π·(270/20)²·(800/10) = π·182.25·80 = 45804.421; 22·12·10 = 2640; (45804.421 + 2640)·7.82/1000 = 378.835 kg.
        val text = app.screenText()
        // Each label and its value appear as consecutive lines in the screen text.
        listOf(
            "外圆长度\n800.000", "外圆直径\n270.000", "曲拐长度\n220.000", "曲拐宽度\n120.000", "曲拐高度\n100.000",
            "材料\n42CrMo", "重量(kg)\n378.835", "计算记录\n", "42CrMo  378.835 kg",
        ).forEach { assertTrue(it, it in text) }
    }

    @Test
    fun blankOrNonNumericFieldIsRefusedAndClearsTheResult() {
        open()
        calculate()
        app.waitFor("请填写全部尺寸后再计算")
        fill()
        calculate()
        app.waitFor("计算结果")
        // A letter o in place of a zero makes the field non-numeric.
        app.type("R2", "5o")
        calculate()
        app.waitFor("请填写全部尺寸后再计算")
        val text = app.screenText()
        assertFalse("计算结果" in text)
        // The refused calculation added no history entry, so exactly one remains.
        ui.onAllNodesWithText("378.835 kg", substring = true).assertCountEquals(1)
    }

    @Test
    fun resetClearsInputsAndResultButKeepsDensityAndHistory() {
        open()
        fill()
        calculate()
        tap("重置")
        val text = app.screenText()
        // Bracketed entries are field contents, so none of the typed values survive the reset.
        assertFalse("[1000]" in text || "[60]" in text || "计算结果" in text)
        assertTrue("42CrMo（7.82 g/cm³）" in text)
        assertTrue("42CrMo  378.835 kg" in text)
    }
}
