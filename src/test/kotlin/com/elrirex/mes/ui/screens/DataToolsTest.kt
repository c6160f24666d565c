/*
 * Tests the admin data-tools screen: its table list with row counts, selecting tables while
 * protected ones refuse selection, backing the selection up to a file picked through the system
 * document creator, and clearing it after a confirm. Helpers scroll the screen's own list rather
 * than the drawer's, and wait for toasts while idling the main looper so posted work runs.
 */
package com.elrirex.mes.ui.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.elrirex.mes.AppHarness
import com.elrirex.mes.stub.Db
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream

class DataToolsTest : AppHarness() {
    private fun openTools() {
        login("admin")
        app.open("data_tools")
        // The header is expected to count every table in Db.tables.
        app.waitFor("共 ${Db.tables.size} 个表")
    }

    /** Scrolls the table list until this text shows. */
    private fun scrollTo(text: String) =
        ui.onNode(hasScrollToNodeAction() and hasAnyAncestor(hasTestTag("drawer")).not()).performScrollToNode(hasText(text, substring = true))

    /** Taps this table's card, then scrolls back to the header. */
    private fun tap(table: String) {
        // The table name is scrolled into view before the tap, and the "已选" header afterwards so
        // the selection summary can be read.
        scrollTo(table)
        ui.onNode(hasText(table)).performClick()
        scrollTo("已选")
    }

    private fun waitForToast(prefix: String): String {
        ui.waitUntil(15_000) {
            // Idling the main looper inside the wait lets a posted toast show; the latest toast's
            // full text is returned for exact checks.
            shadowOf(Looper.getMainLooper()).idle()
            ShadowToast.getTextOfLatestToast()?.startsWith(prefix) == true
        }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun listsTablesWithRowCountsAndProtectedOnesCannotBeSelected() {
        openTools()
        tap("teams")
        app.waitFor("已选 1 个表，共 ${Db.table("teams").size} 行")
        tap("users")
        // Tapping the protected users table leaves the selection at one table.
        app.waitFor("已选 1 个表")
        scrollTo("users")
        ui.onNode(hasText("users") and hasText("受保护表")).assertExists()
        ui.onNode(hasText("teams") and hasText("${Db.table("teams").size} 行")).assertExists()
    }

    @Test
    fun backsUpTheSelectedTablesToThePickedFile() {
        openTools()
        tap("teams")
        app.click("备份所选")
        val shadow = shadowOf(ui.activity)
        // Backing up starts a create-document request; the test answers it with a temporary file's
        // Uri, as a user picking a file would.
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        val file = File.createTempFile("backup", ".json").apply { deleteOnExit() }
        val uri = Uri.fromFile(file)
        // Robolectric's resolver cannot open a file descriptor on Java 17 without --add-opens: hand it the file's stream.
        shadowOf(ui.activity.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
        // The result is delivered on the UI thread, where the activity's result callbacks run.
        ui.runOnUiThread { shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri)) }
        val toast = waitForToast("备份完成")
        val dump = JSONObject(file.readText()).getJSONObject("tables")
        // The dump holds a "tables" object keyed by table name, with only the selected table and
        // every one of its rows.
        assertEquals(listOf("teams"), dump.keys().asSequence().toList())
        assertEquals(Db.table("teams").size, dump.getJSONArray("teams").length())
        // The toast reports the written file's length through sizeText.
        assertEquals("备份完成，共 ${sizeText(file.length().toInt())}", toast)
    }

    @Test
    fun clearsTheSelectedTablesAfterConfirm() {
        openTools()
        tap("teams")
        app.click("清空所选")
        ui.onNodeWithText("清空").performClick()
        waitForToast("已清空")
        assertTrue(Db.table("teams").isEmpty())
        // Clearing also empties the selection, and the cleared table's card shows 0 rows.
        app.waitFor("已选 0 个表")
        scrollTo("teams")
        ui.onNode(hasText("teams") and hasText("0 行")).assertExists()
    }
}
