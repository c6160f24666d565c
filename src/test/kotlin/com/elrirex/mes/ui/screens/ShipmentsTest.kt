/*
 * Tests the shipments screen as manager against the stub Db's shipments and shipment_files tables.
 * It covers the list and detail, submitting logistics, clearing a shipped shipment, attaching
 * camera and gallery files, and cancelling. Activity results are faked with Robolectric shadows:
 * the test reads the intent the screen started, writes bytes where needed, then feeds back a
 * result. Toast outcomes are awaited through waitToast, and the stored rows are then read through
 * ship and files.
 */
package com.elrirex.mes.ui.screens

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.onAllNodesWithContentDescription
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

/** A tall screen, so the whole detail (lines, fields, files, actions) is laid out at once. */
@Config(qualifiers = "h2000dp")
class ShipmentsTest : AppHarness() {
    private fun openShipment(shipNo: String) {
        login("manager")
        app.open("shipments")
        app.click(shipNo)
        app.waitFor("物流信息")
    }

    private fun ship(id: Int) = Db.get("shipments", id)
    /**
     * filter keeps the table's order, which the attachment assertions below rely on.
     */
    private fun files(id: Int) = Db.table("shipment_files").filter { it.optInt("shipment_id") == id }

    /** A toast asked for off the main thread is posted to it: run what is posted, then look. */
    private fun waitToast(text: String) = ui.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idle()
        ShadowToast.getTextOfLatestToast() == text
    }

    /** A 1×1 PNG. */
    private val png = android.util.Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0)

    @Test
    fun listsShipmentsAndOpensOneWithItsLines() {
        login("manager")
        app.open("shipments")
        app.waitFor("FH20250301-01")
        val list = app.screenText()
        // Each string is also the assertion message, so a failure names the missing text.
        listOf("华东柴油机有限公司 · 2025-03-01", "未发货", "2 项 · 共 25 件", "江淮动力机械厂 · 2025-03-02", "已发货", "已取消")
            .forEach { assertTrue(it, it in list) }
        app.click("FH20250301-01")
        app.waitFor("发货明细")
        val detail = app.screenText()
        listOf("4102曲轴 / 4102", "WO20250210-01", "工单备注：客户加急", "20 件", "490曲轴 / 490", "库存直发", "5 件")
            .forEach { assertTrue(it, it in detail) }
        // The detail must list only this shipment's lines.
        assertFalse("6108曲轴" in detail)
    }

    @Test
    fun submitsLogisticsOnceTheServerChecksPass() {
        openShipment("FH20250301-01")
        app.click("提交发货")
        // Submitting with no driver name is refused with a toast, and the status stays unshipped.
        waitToast("请填写司机姓名")
        assertEquals("unshipped", ship(1).getString("status"))
        app.type("司机姓名", "张三")
        app.type("司机电话", "13900000001")
        app.type("车牌号", "苏B88888")
        app.type("驾驶证号", "320100199001010022")
        app.type("车架号", "LGB00000000000001")
        app.type("物流备注", "下午到货")
        app.click("提交发货")
        waitToast("已提交发货")
        app.waitFor("已发货")
        val row = ship(1)
        assertEquals("shipped", row.getString("status"))
        // Each typed field must land in its own column.
        assertEquals(listOf("张三", "13900000001", "苏B88888", "320100199001010022", "LGB00000000000001", "下午到货"),
            listOf("driver_name", "driver_phone", "plate_no", "dl_no", "vin_no", "logistic_remark").map { row.getString(it) })
        // Back to the list, which reloads: no shipment is left unshipped.
        ui.runOnUiThread { ui.activity.onBackPressedDispatcher.onBackPressed() }
        app.waitFor("FH20250302-01")
        assertFalse("未发货" in app.screenText())
    }

    @Test
    fun resetsAShippedShipmentToUnshipped() {
        openShipment("FH20250302-01")
        app.waitFor("苏A12345")
        // While the shipment is shipped, the driver name shows in brackets.
        assertTrue("[刘师傅]" in app.screenText())
        app.click("清除（未发货）")
        waitToast("已清除，未发货")
        assertEquals("unshipped", ship(2).getString("status"))
        assertEquals("", ship(2).getString("plate_no"))
        // The badge and the fields follow the reloaded shipment.
        ui.waitUntil(5_000) { ui.waitForIdle(); app.screenText().let { "未发货\n" in it && "[刘师傅]" !in it } }
    }

    @Test
    fun takesAPhotoAndUploadsIt() {
        // Granting the camera permission up front lets 拍照 go straight to the capture intent.
        shadowOf(ui.activity.application).grantPermissions(Manifest.permission.CAMERA)
        openShipment("FH20250301-01")
        app.click("拍照")
        val started = shadowOf(ui.activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
        // Writes the PNG to the Uri the screen put in EXTRA_OUTPUT before the result arrives, so
        // the upload has bytes to read.
        @Suppress("DEPRECATION") val uri = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        ui.activity.contentResolver.openOutputStream(uri)!!.use { it.write(png) }
        // The result Intent carries nothing; the file is expected at the screen's own output Uri.
        shadowOf(ui.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent())
        waitToast("已上传 1 个文件")
        val file = files(1).single()
        assertTrue(file.getString("original_name").startsWith("photo_"))
        assertEquals("image/jpeg", file.getString("mime"))
        // The stored size equals the PNG's byte count, while mime is recorded as image/jpeg.
        assertEquals(png.size, file.getInt("size"))
        app.waitFor("照片 · 王主管")
    }

    @Test
    fun picksPhotosAndVideosUploadsThemAndDeletesOne() {
        openShipment("FH20250301-01")
        app.click("从相册选")
        val started = shadowOf(ui.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        assertEquals(listOf("image/*", "video/*"), started.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        val uris = listOf("load.png" to png, "clip.mp4" to byteArrayOf(0, 0, 0, 24)).map { (name, bytes) ->
            val f = File(ui.activity.cacheDir, "pick/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
            FileProvider.getUriForFile(ui.activity, "com.elrirex.mes.fileprovider", f)
        }
        // Both picks travel in ClipData, the multi-select result form, under an empty label.
        val result = Intent().apply { clipData = ClipData.newRawUri("", uris[0]).apply { addItem(ClipData.Item(uris[1])) } }
        shadowOf(ui.activity).receiveResult(started.intent, Activity.RESULT_OK, result)
        waitToast("已上传 2 个文件")
        // The PNG must be stored as photo and the MP4 as video, in pick order.
        assertEquals(listOf("load.png" to "photo", "clip.mp4" to "video"), files(1).map { it.getString("original_name") to it.getString("file_type") })
        app.waitFor("clip.mp4")
        app.waitFor("视频 · 王主管")
        // Index 1 is the second attachment's delete icon, which belongs to clip.mp4.
        ui.onAllNodesWithContentDescription("删除")[1].performClick()
        waitToast("附件已删除")
        assertEquals(listOf("load.png"), files(1).map { it.getString("original_name") })
        ui.waitUntil(5_000) { ui.onAllNodesWithText("clip.mp4").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun cancelsAfterConfirmAndACancelledShipmentRefusesLogistics() {
        openShipment("FH20250301-01")
        app.click("取消发货")
        app.waitFor("确定取消发货单 FH20250301-01？")
        ui.onNodeWithText("确定").performClick()
        waitToast("已取消发货")
        assertEquals("cancelled", ship(1).getString("status"))
        app.waitFor("已取消")
        // Once the shipment is cancelled, the 操作 text disappears, yet the logistics fields still
        // accept typing.
        ui.waitUntil(5_000) { ui.onAllNodesWithText("操作").fetchSemanticsNodes().isEmpty() }
        app.type("司机姓名", "张三")
        app.type("车牌号", "苏B88888")
        app.click("提交发货")
        // Submitting is refused with 发货单已取消, and driver_name stays empty.
        waitToast("发货单已取消")
        assertEquals("", ship(1).getString("driver_name"))
    }
}
