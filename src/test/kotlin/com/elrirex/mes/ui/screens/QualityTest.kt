/*
 * Tests the quality inspection screen: submitting a process inspection for a picked task, refusing
 * quantities that do not add up, building dimension items from model templates, presets and
 * blanks, the record list grouped by work order, and opening the form from a scanned task. Each
 * submission is read back as the last entry of Db.table("qc_records"). submitted waits for the
 * success toast while idling the main looper. tapOnScreen exists because the drawer has entries
 * named like the scan screen's buttons.
 */
package com.elrirex.mes.ui.screens

import android.os.Looper
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.elrirex.mes.AppHarness
import com.elrirex.mes.stub.Db
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@Config(qualifiers = "h2000dp")
class QualityTest : AppHarness() {
    private fun records() = Db.table("qc_records")

    /**
     * Polls for up to 15 seconds, idling the main looper each time, until the latest toast is the
     * success message.
     */
    private fun submitted() = ui.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idle()
        ShadowToast.getTextOfLatestToast() == "检验已提交"
    }

    private fun gone(text: String) = ui.waitUntil(15_000) { ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    /** Taps [text] on the screen, not the drawer's entry of the same name. */
    private fun tapOnScreen(text: String) {
        // Waits for a match outside the drawer and then clicks the first one, so the drawer entry
        // with the same name is never tapped.
        ui.waitUntil(15_000) { ui.onAllNodes(hasText(text) and !hasAnyAncestor(hasTestTag("drawer"))).fetchSemanticsNodes().isNotEmpty() }
        ui.onAllNodes(hasText(text) and !hasAnyAncestor(hasTestTag("drawer"))).onFirst().performClick()
        ui.waitForIdle()
    }

    /**
     * The picker needs this order: open it, choose the work order, then choose its step.
     */
    private fun pickTask(order: String, step: String) {
        app.click("检验工序")
        app.click(order)
        app.click(step)
    }

    /**
     * A submission needs a check quantity above 0, and qualified plus defective must equal it.
     */
    private fun quantities(check: String, qualified: String, defect: String) {
        app.type("检验数量", check)
        app.type("合格数量", qualified)
        app.type("不良数量", defect)
    }

    @Test
    fun submitsAProcessInspectionForAPickedTask() {
        login("inspector")
        app.open("qc_record")
        pickTask("WO250304", "第3道 淬火")
        app.waitFor("WO250304 第3道 淬火")
        app.waitFor("已检 0 次")
        quantities("20", "18", "2")
        app.click("不良类型"); app.click("尺寸超差")
        app.click("检验结果"); app.click("返工")
        app.click("探伤结果"); app.click("探伤合格")
        app.type("探伤说明", "无裂纹")
        app.type("备注", "两件返磨")
        app.click("提交检验")
        submitted()
        val r = records().last()
        // The picked step is task 6, and the chosen labels are stored as the codes rework and
        // pass.
        assertEquals(listOf(6, "process", 20.0, 18.0, 2.0, "尺寸超差", "rework", "pass", "无裂纹", "两件返磨", "李检验"),
            listOf(r.optInt("task_id"), r.optString("inspect_type"), r.optDouble("check_qty"), r.optDouble("qualified_qty"),
                r.optDouble("defect_qty"), r.optString("defect_type"), r.optString("result"), r.optString("flaw_result"),
                r.optString("flaw_remark"), r.optString("remark"), r.optString("inspector_name")))
        // The task's inspection state follows: counted in the form and badged in the picker.
        app.waitFor("已检 1 次")
        app.click("检验工序")
        app.waitFor("已检")
    }

    @Test
    fun refusesQuantitiesThatDoNotAddUp() {
        login("manager")
        app.open("qc_record")
        app.click("提交检验")
        // With no task picked, the form refuses before checking any quantity.
        app.waitFor("请选择检验工序")
        pickTask("WO250301", "第3道 终检")
        quantities("0", "0", "0")
        app.click("提交检验")
        app.waitFor("检验数量须大于 0")
        quantities("10", "8", "1")
        app.click("提交检验")
        // 8 qualified plus 1 defective is 9, not the 10 checked, so the form refuses.
        app.waitFor("合格数量 + 不良数量须等于检验数量")
        // Both refusals leave the 3 existing records as they were, with no new one.
        assertEquals(3, records().size)
    }

    @Test
    fun fillsDimensionItemsFromTemplatePresetsAndBlanks() {
        login("inspector")
        app.open("qc_record")
        pickTask("WO250301", "第2道 磨主轴颈")
        app.click("按型号带出")
        app.waitFor("项目3")
        // The template supplies 3 items; the third, labelled 项目3, holds 总长.
        ui.onNode(hasSetTextAction() and hasText("项目3")).assertTextEquals("项目3", "总长")
        app.click("常用项目"); app.click("圆度")
        app.click("空白项目")
        app.waitFor("项目5")
        // Clearing removes every item, including those from the preset and the blank.
        app.click("清空项目")
        gone("项目1")
        app.click("按型号带出")
        app.waitFor("Φ85")
        app.click("常用项目"); app.click("圆度")
        app.waitFor("项目4")
        // Index 0 is the first item; 再测一次 adds its 实测2 field. Among the 实测1 fields, index 3 is the
        // fourth item, the 圆度 preset.
        ui.onAllNodes(hasSetTextAction() and hasText("实测1"))[0].performTextInput("84.97")
        ui.onAllNodesWithText("再测一次")[0].performClick()
        ui.onAllNodes(hasSetTextAction() and hasText("实测2"))[0].performTextInput("84.98")
        ui.onAllNodes(hasSetTextAction() and hasText("实测1"))[3].performTextInput("0.01")
        quantities("5", "5", "0")
        ui.onNodeWithText("提交检验").performScrollTo().performClick()
        submitted()
        val dims = records().last().getJSONArray("dims")
        assertEquals(4, dims.length())
        val first = dims.getJSONObject(0)
        assertEquals(listOf("主轴颈直径", "Φ85", "-0.02/-0.04", "84.97 / 84.98"),
            listOf(first.optString("name"), first.optString("standard"), first.optString("deviation"), first.optString("actual")))
        assertEquals(listOf("圆度", "0.01"), listOf(dims.getJSONObject(3).optString("name"), dims.getJSONObject(3).optString("actual")))
        // After a successful submit the items are cleared from the form.
        gone("项目1")
    }

    @Test
    fun listsRecordsGroupedByWorkOrder() {
        login("inspector")
        app.open("qc_record")
        app.click("检验记录")
        app.waitFor("客户：潍柴动力 · 型号：4102")
        app.waitFor("2 条")
        app.waitFor("1 条")
        app.click("WO250301")
        app.waitFor("第2道 磨主轴颈 · 过程检验")
        app.waitFor("检验 60 · 合格 58 · 不良 2（尺寸超差）")
        app.waitFor("第1道 粗车 · 首件检验")
        // The expanded work order lists only its own records, so no 终检 entry appears.
        assertEquals(0, ui.onAllNodesWithText("终检", substring = true).fetchSemanticsNodes().size)
        app.click("收起 ▴")
        gone("第1道 粗车")
    }

    @Test
    fun opensFromAScannedTaskWithThatTaskChosen() {
        login("inspector")
        app.open("scan")
        app.type("扫码 / 输入工单号", "WO250301")
        app.click("查询")
        // 首检 from the scanned task opens the form under that title with task 2 already chosen; the
        // submission is stored as inspect_type first.
        tapOnScreen("首检")
        ui.onNodeWithTag("title").assertTextEquals("首检")
        app.waitFor("WO250301 第2道 磨主轴颈")
        quantities("3", "3", "0")
        app.click("提交检验")
        submitted()
        assertEquals(listOf(2, "first"), records().last().let { listOf(it.optInt("task_id"), it.optString("inspect_type")) })
        app.open("scan")
        app.type("扫码 / 输入工单号", "WO250301")
        app.click("查询")
        app.waitFor("本工单其他工序")
        // 质检报工 from the list of other steps opens the form with that step chosen, the first step
        // of the order.
        tapOnScreen("质检报工")
        ui.onNodeWithTag("title").assertTextEquals("质检报工")
        app.waitFor("WO250301 第1道 粗车")
    }
}
