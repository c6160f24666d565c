/*
 * Tests the inspection-data module: the record list, a record's detail with its files per
 * category, creating a record through server-side checks, role rules on edit and delete, and
 * adding files by camera or by picking several documents. Uploads are driven by answering the
 * activities the app starts for a result; the test then waits for the toast and compares the
 * stored file rows with what was sent.
 */
package com.elrirex.mes.ui.screens

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import com.elrirex.mes.AppHarness
import com.elrirex.mes.stub.Db
import com.elrirex.mes.util.today
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

/** A tall screen, so the record and all its category cards are laid out at once. */
@Config(qualifiers = "h2000dp")
class InspectionDataTest : AppHarness() {
    /**
     * Waits for the detail's 创建人 label so later lookups see the loaded record.
     */
    private fun openRecord(user: String, reportNo: String) {
        login(user)
        app.open("inspection_data")
        app.click(reportNo)
        app.waitFor("创建人")
    }

    /**
     * A record's file rows in stored order, which the order assertions below rely on.
     */
    private fun files(id: Int) = Db.table("inspection_files").filter { it.optInt("inspection_id") == id }

    /**
     * Idles the main looper inside the wait so a posted toast shows, and requires the latest toast
     * to match exactly.
     */
    private fun waitToast(text: String) = ui.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idle()
        ShadowToast.getTextOfLatestToast() == text
    }

    /** A button or option of an open dialog, not the screen behind it. */
    private fun clickInDialog(text: String) {
        val node = hasText(text) and hasAnyAncestor(isDialog())
        // Waits for the dialog node first, as the dialog may still be opening when the click is
        // asked for.
        ui.waitUntil(15_000) { ui.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        ui.onNode(node).performClick()
    }

    /** A 1×1 PNG. */
    private val png = android.util.Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0)

    @Test
    fun listsRecordsAndOpensOneWithItsFilesPerCategory() {
        login("manager")
        app.open("inspection_data")
        app.waitFor("JY20250306-01")
        val list = app.screenText()
        listOf("YC6L曲轴探伤", "玉柴机器 · YC6L · G6L-0306", "4102曲轴出厂检验", "潍柴动力 · 4102 · G4102-0305").forEach { assertTrue(it, it in list) }
        app.click("JY20250305-01")
        // 缺 1 项 counts categories without a file; here only 探伤报告 is empty.
        app.waitFor("缺 1 项")
        val detail = app.screenText()
        // Each expected entry is a label and its value separated by a newline, looked for as a
        // substring of the collected screen text.
        listOf(
            "客户\n潍柴动力", "型号\n4102", "钢印号\nG4102-0305", "报告日期\n2025-03-05", "标题\n4102曲轴出厂检验",
            "创建人\n李检验", "备注\n首批交付", "炉号\nL2403-12", "热处理\n调质",
            "材质证明\n1 个文件\n材质证明.txt\n53 B · 李检验 · 2025-03-05",
            "硬度检测\n1 个文件\n硬度检测.png\n70 B · 李检验 · 2025-03-05",
            "探伤报告\n0 个文件\n暂无资料",
        ).forEach { assertTrue(it, it in detail) }
        // 探伤报告.txt is a file of record 2, so it must not show under this record.
        assertFalse("探伤报告.txt" in detail)
    }

    @Test
    fun createsARecordOnceTheServerChecksPass() {
        login("manager")
        app.open("inspection_data")
        app.waitFor("JY20250306-01")
        // The add button's label is found only in the unmerged tree.
        ui.onNodeWithText("新增", useUnmergedTree = true).performClick()
        app.waitFor("新增检验资料")
        clickInDialog("客户")
        clickInDialog("玉柴机器")
        app.click("保存")
        app.waitFor("请填写型号")
        // A save without a model is refused and adds no row; the two seeded records remain.
        assertEquals(2, Db.table("inspection_data").size)
        app.type("型号", "6105")
        app.type("钢印号", "G6105-01")
        app.type("标题", "6105曲轴硬度检验")
        app.click("保存")
        waitToast("已保存")
        val row = Db.table("inspection_data").last()
        // The report number is JY, today's date with its dashes removed, then -01.
        assertEquals("JY${today().replace("-", "")}-01", row.getString("report_no"))
        // Customer 2 is the one picked in the dialog, and the creator is the logged-in manager's
        // display name.
        assertEquals(listOf(2, "6105", "G6105-01", today(), "6105曲轴硬度检验", "王主管"),
            listOf(row.getInt("customer_id"), row.getString("model"), row.getString("steel_no"), row.getString("report_date"),
                row.getString("title"), row.getString("creator")))
        app.waitFor("玉柴机器 · 6105 · G6105-01")
    }

    @Test
    fun inspectorEditsARecordButCannotDeleteIt() {
        openRecord("inspector", "JY20250305-01")
        // An inspector gets no 删除 button on the record.
        assertTrue(ui.onAllNodesWithText("删除").fetchSemanticsNodes().isEmpty())
        app.click("编辑")
        app.waitFor("编辑检验资料")
        // The current steel number is prefilled in the edit dialog.
        assertTrue("[G4102-0305]" in app.screenText())
        app.type("钢印号", "G4102-0305A")
        app.type("标题", "4102曲轴复检")
        app.click("保存")
        waitToast("已保存")
        app.waitFor("4102曲轴复检")
        val row = Db.get("inspection_data", 1)
        // Editing changes the steel number and title while the customer and report number stay as
        // they were.
        assertEquals(listOf("G4102-0305A", "4102曲轴复检", 1, "JY20250305-01"),
            listOf(row.getString("steel_no"), row.getString("title"), row.getInt("customer_id"), row.getString("report_no")))
    }

    @Test
    fun managerDeletesARecordWithItsFilesAfterConfirm() {
        openRecord("manager", "JY20250305-01")
        app.click("删除")
        app.waitFor("确定删除 JY20250305-01 及其全部文件？")
        clickInDialog("删除")
        waitToast("已删除")
        app.waitFor("JY20250306-01")
        assertTrue(ui.onAllNodesWithText("JY20250305-01").fetchSemanticsNodes().isEmpty())
        assertEquals(null, Db.find("inspection_data", 1))
        assertTrue(files(1).isEmpty())
        // Only record 2's file remains.
        assertEquals(1, Db.table("inspection_files").size)
    }

    @Test
    fun takesAPhotoIntoTheMissingCategory() {
        shadowOf(ui.activity.application).grantPermissions(Manifest.permission.CAMERA)
        openRecord("manager", "JY20250305-01")
        app.waitFor("缺 1 项")
        // Cards: 材质证明, 硬度检测, 探伤报告.
        ui.onAllNodesWithText("拍照上传")[2].performClick()
        val started = shadowOf(ui.activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
        // The app supplies the output Uri; the test writes the PNG bytes there, as a camera would,
        // then returns RESULT_OK with an empty intent.
        @Suppress("DEPRECATION") val uri = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        ui.activity.contentResolver.openOutputStream(uri)!!.use { it.write(png) }
        shadowOf(ui.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent())
        waitToast("已上传 1 个文件")
        val file = files(1).last()
        assertEquals("flaw", file.getString("category"))
        assertTrue(file.getString("original_name").startsWith("photo_"))
        // The file is stored as image/jpeg whatever its bytes are, with a size equal to the bytes
        // written.
        assertEquals(listOf("image/jpeg", png.size), listOf(file.getString("mime"), file.getInt("size")))
        // With 探伤报告 now holding a file, no category is missing.
        app.waitFor("资料齐全")
        app.waitFor("70 B · 王主管")
    }

    @Test
    fun uploadsPickedFilesViewsOneAndDeletesOneAfterConfirm() {
        openRecord("manager", "JY20250306-01")
        // Cards: 材质证明, 硬度检测, 探伤报告; pick two files into 硬度检测.
        ui.onAllNodesWithText("选择文件")[1].performClick()
        val started = shadowOf(ui.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        val uris = listOf("硬度.txt" to "HRC 28".toByteArray(), "压痕.png" to png).map { (name, bytes) ->
            val f = File(ui.activity.cacheDir, "pick/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
            FileProvider.getUriForFile(ui.activity, "com.elrirex.mes.fileprovider", f)
        }
        // Two cache files exposed through the app's FileProvider come back in one ClipData, the
        // way a multi-select document pick returns them.
        val result = Intent().apply { clipData = ClipData.newRawUri("", uris[0]).apply { addItem(ClipData.Item(uris[1])) } }
        shadowOf(ui.activity).receiveResult(started.intent, Activity.RESULT_OK, result)
        waitToast("已上传 2 个文件")
        // The seeded flaw file stays first; the two picks follow in pick order, both under
        // hardness.
        assertEquals(listOf("探伤报告.txt" to "flaw", "硬度.txt" to "hardness", "压痕.png" to "hardness"),
            files(2).map { it.getString("original_name") to it.getString("category") })
        app.waitFor("2 个文件")

        // An uploaded file and a seeded one open in the viewer.
        app.click("硬度.txt")
        app.waitFor("HRC 28")
        app.click("关闭")
        app.click("探伤报告.txt")
        app.waitFor("超声波探伤：无缺陷")
        app.click("关闭")

        // Rows: 硬度.txt, 压痕.png, 探伤报告.txt; the record's own 删除 comes first.
        ui.onAllNodesWithText("删除")[2].performClick()
        app.waitFor("确定删除 压痕.png？")
        clickInDialog("删除")
        waitToast("已删除")
        // Only 压痕.png is gone; the seeded file and 硬度.txt remain.
        assertEquals(listOf("探伤报告.txt", "硬度.txt"), files(2).map { it.getString("original_name") })
        ui.waitUntil(5_000) { ui.onAllNodesWithText("压痕.png").fetchSemanticsNodes().isEmpty() }
    }
}
