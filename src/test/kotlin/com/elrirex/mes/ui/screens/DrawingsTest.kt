/*
 * Tests the drawings module: browsing drawings grouped by model, and opening each kind of file.
 * Opened files are expected under filesDir/drawings with the seed file's exact bytes; images zoom
 * with two fingers, PDFs go to the platform renderer, other types leave through a chooser for
 * another app, and printing queues a job for the PC. A last test opens an image, a PDF and a text
 * file in the file viewer of an inspection record and shares the text.
 */
package com.elrirex.mes.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.elrirex.mes.AppHarness
import com.elrirex.mes.data.Api
import com.elrirex.mes.stub.Db
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

class DrawingsTest : AppHarness() {
    /**
     * Seed files are named by drawing id and extension, such as 1.png for drawing 1.
     */
    private fun seedFile(name: String) = javaClass.getResource("/drawings/$name")!!.readBytes()
    /**
     * Where the app is expected to keep an opened drawing: its id, an underscore, then its file
     * name.
     */
    private fun cached(name: String) = File(ui.activity.filesDir, "drawings/$name")

    private fun waitForDescription(text: String) =
        ui.waitUntil(15_000) { ui.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty() }

    /** The chooser the app started last, and the intent inside it. */
    private fun chosenIntent(): Intent {
        // The app resumes on the main looper: idle it while waiting.
        ui.waitUntil(15_000) { ui.waitForIdle(); shadowOf(ui.activity).peekNextStartedActivity() != null }
        // The app wraps its own intent in a chooser; the inner intent is read from EXTRA_INTENT
        // with the deprecated untyped getter.
        val chooser = shadowOf(ui.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    private fun openDrawing(group: String, fileName: String) {
        login("manager")
        app.open("drawings")
        app.click(group)
        app.click(fileName)
    }

    @Test
    fun browsesDrawingsGroupedByModel() {
        login("manager")
        app.open("drawings")
        app.waitFor("YC6L")
        // The model list shows each model with its drawing count; inside 4102 are a PNG and a PDF,
        // and YC6L's dxf is not among them.
        app.waitFor("2 张图纸")
        app.click("4102")
        app.waitFor("4102曲轴总图.png")
        app.waitFor("4102 · PNG")
        app.waitFor("4102 · PDF")
        assertTrue(ui.onAllNodesWithText("YC6L曲轴轮廓.dxf").fetchSemanticsNodes().isEmpty())
        app.click("‹ 返回")
        app.waitFor("1 张图纸")
    }

    @Test
    fun imageDrawingIsCachedAndZooms() {
        openDrawing("4102", "4102曲轴总图.png")
        waitForDescription("4102曲轴总图.png")
        assertArrayEquals(seedFile("1.png"), cached("1_4102曲轴总图.png").readBytes())
        val image = ui.onNodeWithContentDescription("4102曲轴总图.png")
        val before = image.fetchSemanticsNode().positionInRoot
        // Two fingers spread apart (step by step: ui-test's pinch() reaches the viewer as one finger here).
        image.performTouchInput {
            // Both pointers start 20 px either side of the centre, 40 px apart; each of the ten
            // steps moves each one 10 px further out, ending 120 px either side, 240 px apart, six
            // times the starting spread.
            down(0, center - Offset(20f, 0f))
            down(1, center + Offset(20f, 0f))
            for (i in 1..10) {
                updatePointerTo(0, center - Offset(20f + 10f * i, 0f))
                updatePointerTo(1, center + Offset(20f + 10f * i, 0f))
                move()
            }
            up(0)
            up(1)
        }
        ui.waitForIdle()
        // Zoomed about the centre, the image's corner moves up and left.
        assertTrue(image.fetchSemanticsNode().positionInRoot.x < before.x - 50)
    }

    @Test
    fun pdfDrawingGoesToThePdfRenderer() {
        openDrawing("4102", "4102曲轴加工图.pdf")
        // Robolectric cannot run PdfRenderer (PdfProcessor.create needs a raw fd and the native
        // pdfium), so here the viewer ends in its parse-failure text; on a device it shows pages.
        ui.waitUntil(15_000) {
            // Either outcome passes; what is checked afterwards is that the PDF was cached byte
            // for byte.
            ui.onAllNodesWithContentDescription("第 1 页").fetchSemanticsNodes().isNotEmpty() ||
                ui.onAllNodesWithText("PDF 解析失败").fetchSemanticsNodes().isNotEmpty()
        }
        assertArrayEquals(seedFile("2.pdf"), cached("2_4102曲轴加工图.pdf").readBytes())
    }

    @Test
    fun otherTypeOpensWithAnotherApp() {
        openDrawing("YC6L", "YC6L曲轴轮廓.dxf")
        ui.onNodeWithText("用其他应用打开").performClick()
        val view = chosenIntent()
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The viewed data is the FileProvider URI of cached drawing 3 under files/drawings, its
        // name percent-encoded.
        assertEquals(Uri.parse("content://com.elrirex.mes.fileprovider/files/drawings/3_YC6L%E6%9B%B2%E8%BD%B4%E8%BD%AE%E5%BB%93.dxf"), view.data)
        assertArrayEquals(seedFile("3.dxf"), cached("3_YC6L曲轴轮廓.dxf").readBytes())
    }

    @Test
    fun printsADrawingToThePc() {
        openDrawing("4102", "4102曲轴总图.png")
        app.click("打印")
        // Waits, idling the UI, until the tap has produced a print job; single() below then
        // demands exactly one.
        ui.waitUntil(15_000) { ui.waitForIdle(); Db.table("print_jobs").isNotEmpty() }
        val job = Db.table("print_jobs").single()
        assertEquals("drawing", job.getString("type"))
        assertEquals(1, job.getInt("target_id"))
        val payload = job.getJSONObject("payload")
        assertEquals("4102", payload.getString("model"))
        assertEquals("潍柴动力", payload.getString("customer"))
        // The job's URL carries the drawing's file route, percent-encoded, and the current
        // Api.token as its token parameter.
        assertTrue(payload.getString("url").contains("drawings%2F1%2Ffile&token=" + Api.token))
        ui.waitUntil(5_000) { ui.waitForIdle(); ShadowToast.getTextOfLatestToast() == "已发送到电脑打印，请保持电脑打印页面打开" }
    }

    @Test
    @Config(qualifiers = "h2000dp")
    fun fileViewerShowsImagePdfAndTextAndShares() {
        login("manager")
        // A PDF among the inspection record's files (its seed holds a text and an image).
        Api.upload("inspection_data/1/upload", seedFile("2.pdf"), "加工图.pdf", "application/pdf", mapOf("category" to "flaw"), "files[]")
        app.open("inspection_data")
        app.click("JY20250305-01")
        app.click("硬度检测.png")
        waitForDescription("硬度检测.png")
        app.click("关闭")

        app.click("加工图.pdf")
        // Under Robolectric the PdfRenderer fails (see above) and the viewer shows its error.
        ui.waitUntil(15_000) {
            ui.onAllNodesWithContentDescription("第 1 页").fetchSemanticsNodes().isNotEmpty() ||
                ui.onAllNodesWithText("重试", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        app.click("关闭")

        app.click("材质证明.txt")
        app.waitFor("化学成分合格")
        app.click("分享")
        // Sharing copies the file into cacheDir/share under its original name and sends that
        // copy's FileProvider URI as EXTRA_STREAM of an ACTION_SEND, checked below to hold the
        // seed text's bytes.
        val send = chosenIntent()
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://com.elrirex.mes.fileprovider/cache/share/" + Uri.encode("材质证明.txt"), uri.toString())
        assertArrayEquals(javaClass.getResource("/inspection/1.txt")!!.readBytes(), File(ui.activity.cacheDir, "share/材质证明.txt").readBytes())
    }
}
