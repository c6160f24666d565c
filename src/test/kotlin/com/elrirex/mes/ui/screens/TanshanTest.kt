/*
 * Tests the tanshan screen as inspector against the stub Db's tanshan_reports table, which starts
 * with two reports. Uploads go through pick, which answers the screen's document picker with a
 * cache file shared through FileProvider. The other tests open a report's detail through
 * openReport and then view, edit or delete it. Results are checked in the stored rows and, where a
 * toast confirms an action, through waitToast.
 */
package com.elrirex.mes.ui.screens

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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

@Config(qualifiers = "h2000dp")
class TanshanTest : AppHarness() {
    private fun reports() = Db.table("tanshan_reports")

    /**
     * Idles the main looper so toasts posted from another thread are shown before the latest one
     * is compared.
     */
    private fun waitToast(text: String) = ui.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idle()
        ShadowToast.getTextOfLatestToast() == text
    }

    private fun openTanshan() {
        login("inspector")
        app.open("tanshan")
        app.waitFor("TS2025-001.xml")
    }

    /** Taps 上传报告 and answers the document picker with a file of these bytes (none: a file that is not there). */
    private fun pick(name: String, bytes: ByteArray?) {
        ui.onNodeWithText("上传报告", useUnmergedTree = true).performClick()
        ui.waitForIdle()
        val started = shadowOf(ui.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        // delete clears a file left by an earlier pick, so a null bytes argument leaves no file
        // behind the Uri.
        val file = File(ui.activity.cacheDir, "pick/$name").apply { parentFile!!.mkdirs(); delete() }
        if (bytes != null) file.writeBytes(bytes)
        // The authority must match a declared FileProvider, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(ui.activity, "com.elrirex.mes.fileprovider", file)
        // A single pick comes back as the result's data Uri.
        shadowOf(ui.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        ui.waitForIdle()
    }

    private fun openReport(name: String) {
        openTanshan()
        app.click(name)
        app.waitFor("上传时间")
    }

    @Test
    fun uploadsAPickedXmlWithItsMetadata() {
        openTanshan()
        val xml = "<report><no>A12</no></report>".toByteArray()
        pick("A12.xml", xml)
        app.waitFor("文件：A12.xml")
        val form = app.screenText()
        // The form is prefilled with archive number A12 and status 待检, both shown in brackets.
        assertTrue(form, "[A12]" in form && "[待检]" in form)
        app.type("产品名称", "6105曲轴")
        app.type("型号", "6105")
        app.type("客户", "潍柴动力")
        app.type("备注", "首批")
        app.click("保存")
        waitToast("已上传")
        val row = reports().single { it.getString("file_name") == "A12.xml" }
        assertEquals(listOf("A12", "6105曲轴", "6105", "潍柴动力", "待检", "首批", "李检验"),
            listOf("archive_no", "product_name", "model", "customer_name", "status", "remark", "uploader_name").map { row.getString(it) })
        // The XML bytes are stored as text in content.
        assertEquals(String(xml), row.getString("content"))
        app.waitFor("6105曲轴 · 6105 · A12")
    }

    @Test
    fun refusesAnUnreadableEmptyOrNonXmlFile() {
        openTanshan()
        // A missing file is reported as unreadable at once; empty and non-XML files are refused
        // only on save.
        pick("gone.xml", null)
        app.waitFor("无法读取所选文件")
        pick("empty.xml", ByteArray(0))
        app.click("保存")
        app.waitFor("文件为空")
        // Cancel closes the empty file's form before the next pick.
        app.click("取消")
        pick("notes.txt", "hello".toByteArray())
        app.click("保存")
        app.waitFor("只能上传 XML 文件")
        // None of the three files was stored: only the two starting reports remain.
        assertEquals(2, reports().size)
    }

    @Test
    fun listsReportsWithStatusBadgesAndOpensOne() {
        openTanshan()
        val list = app.screenText()
        // Each row's file name, product line and status badge must appear as consecutive lines of
        // screen text.
        listOf("TS2025-001.xml\n4102曲轴 · 4102 · TS2025-001\n合格", "TS2025-002.xml\nYC6L曲轴 · YC6L · TS2025-002\n待检")
            .forEach { assertTrue(list, it in list) }
        app.click("TS2025-002.xml")
        app.waitFor("上传时间")
        val detail = app.screenText()
        listOf("玉柴机器", "复检", "李检验", "2025-03-07 14:10:00").forEach { assertTrue(it, it in detail) }
    }

    @Test
    fun viewsAReportsContent() {
        openReport("TS2025-001.xml")
        app.click("查看内容")
        app.waitFor("<method>磁粉探伤</method>")
    }

    @Test
    fun editsTheMetadataAndSaves() {
        openReport("TS2025-002.xml")
        app.click("编辑")
        app.waitFor("编辑探伤报告")
        app.type("档案号", "TS2025-002A")
        app.type("备注", "复检完成")
        // Requiring both texts on one node picks the status select that currently shows 待检.
        ui.onNode(hasText("状态") and hasText("待检")).performClick()
        app.click("不合格")
        app.click("保存")
        waitToast("已保存")
        val row = Db.get("tanshan_reports", 2)
        assertEquals(listOf("TS2025-002A", "复检完成", "不合格", "YC6L曲轴"),
            listOf("archive_no", "remark", "status", "product_name").map { row.getString(it) })
        // The detail shows the saved record; the list follows.
        assertTrue(app.screenText().let { "TS2025-002A" in it && "复检完成" in it && "编辑探伤报告" !in it })
        app.click("关闭")
        app.waitFor("YC6L曲轴 · YC6L · TS2025-002A")
    }

    @Test
    fun deletesAfterConfirm() {
        openReport("TS2025-002.xml")
        app.click("删除")
        app.waitFor("确定删除 TS2025-002.xml？")
        ui.onNodeWithText("删除").performClick()
        waitToast("已删除")
        assertEquals(listOf(1), reports().map { it.getInt("id") })
        ui.waitUntil(5_000) { ui.onAllNodesWithText("TS2025-002.xml").fetchSemanticsNodes().isEmpty() }
        // The archive number must be gone from the list as well as the file name.
        assertFalse("TS2025-002" in app.screenText())
    }
}
