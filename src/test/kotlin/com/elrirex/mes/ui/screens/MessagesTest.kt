/*
 * Drives the messaging screens end to end: the conversation list with unread counts and the drawer
 * badge, live private chat with its notification sound, group read receipts and members, image and
 * voice messages, and notifications with their filters and target screens. The helpers wrap
 * Compose test queries in waitUntil polls, so each step waits for recomposition and for replies
 * that arrive later. sendAs injects a message as another user by calling Messages.handle directly.
 * The counts, read states and statuses asserted below depend on the data each test starts from
 * after login.
 */
package com.elrirex.mes.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import com.elrirex.mes.AppHarness
import com.elrirex.mes.data.Api
import com.elrirex.mes.stub.Call
import com.elrirex.mes.stub.Db
import com.elrirex.mes.stub.Messages
import com.elrirex.mes.stub.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayInputStream
import java.io.File

class MessagesTest : AppHarness() {
    /** Waits until the drawer's 消息 entry shows this unread badge. */
    private fun badge(count: Int) {
        // The drawer has its own scrollable list, so the scroll is limited to the node inside the
        // drawer; the 消息 entry is then brought into view before its badge is looked for.
        ui.onNode(hasScrollToNodeAction() and hasAnyAncestor(hasTestTag("drawer"))).performScrollToNode(hasTestTag("msg"))
        ui.waitUntil(10_000) {
            // The badge text sits below the entry's merged node, so the unmerged tree is searched.
            // runCatching turns a failing assertExists into false, so waitUntil keeps polling for
            // up to ten seconds instead of failing at once.
            runCatching { ui.onNode(hasText("$count") and hasAnyAncestor(hasTestTag("msg")), useUnmergedTree = true).assertExists() }.isSuccess
        }
    }

    /** Scrolls the screen's list (not the drawer's) to the row with this text. */
    private fun scrollTo(text: String) = ui.waitUntil(10_000) {
        // Excluding everything under the drawer leaves only the screen's own scrollable list. The
        // whole scroll is retried, because the list or the wanted row may not exist yet. The
        // substring match lets a row be found by part of its text.
        runCatching { ui.onNode(hasScrollToNodeAction() and !hasAnyAncestor(hasTestTag("drawer"))).performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    /** Opens 消息 and the conversation with 赵师傅 (scrolled into view). */
    private fun openWorkerChat() {
        app.open("msg")
        app.waitFor("联系人")
        scrollTo("赵师傅")
        app.click("赵师傅")
        app.waitFor("放在二号库位")
    }

    /** Waits for a chat bubble (not the input field) with this text. */
    private fun bubble(text: String) = ui.waitUntil(10_000) {
        // Text that is typed but not yet sent still sits in the input field, so nodes with a
        // set-text action are left out; otherwise the wait could pass before any bubble shows the
        // text.
        ui.onAllNodes(hasText(text, substring = true) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits for a row showing all these texts. */
    private fun row(vararg texts: String) = ui.waitUntil(10_000) {
        // The matchers are joined with and, so a single node must carry every text. For example,
        // row with the contact name and "2" only matches a conversation row that shows both that
        // name and an unread count of 2.
        ui.onAllNodes(texts.map { hasText(it) }.reduce { a, b -> a and b }).fetchSemanticsNodes().isNotEmpty()
    }

    /** A message as another user sends it through the stub. */
    private fun sendAs(userId: Int, route: String, body: JSONObject) = synchronized(StubServer) {
        // Builds a POST Call for the given user's record and hands it straight to Messages.handle,
        // bypassing the app. It holds the StubServer monitor meanwhile, the same lock taken by any
        // other code that synchronizes on StubServer.
        Messages.handle(Call("POST", route, body, emptyList(), Db.get("users", userId)))
    }

    @Test
    fun conversationsShowUnreadCountsAndTheBadgeTheTotal() {
        login("manager")
        // The total 3 is the group's 1 unread message plus the 2 from the worker, as the rows
        // checked next show.
        badge(3)
        app.open("msg")
        row("一车间生产群", "1")
        scrollTo("赵师傅")
        row("赵师傅", "2")
        row("李检验", "首检报告已上传")
        // Reading the group's one unread message lowers the badge the drawer shows when opened.
        scrollTo("一车间生产群")
        app.click("一车间生产群")
        app.waitFor("今天首检全部合格")
        // Opening the drawer again shows the badge minus the group's message that was just read, 3
        // − 1 = 2.
        ui.onNodeWithContentDescription("菜单").performClick()
        badge(2)
    }

    @Test
    fun privateChatSendsAndReceivesLiveWithSoundAndBadge() {
        val played = ArrayList<DataSource>()
        // Every data source the shadow player is given is recorded in played, so the notification
        // sound can be looked for later; returning MediaInfo supplies a duration for each source.
        ShadowMediaPlayer.setMediaInfoProvider { played += it; ShadowMediaPlayer.MediaInfo(1000, 0) }
        login("manager")
        openWorkerChat()
        app.type("输入消息", "收到，马上去取")
        app.click("发送")
        bubble("收到，马上去取")
        // User 4 is the chat partner and 2 is the logged-in manager, as the sendAs calls below use
        // them.
        assertTrue(Db.table("messages").any { it.optString("content") == "收到，马上去取" && it.optInt("to_user_id") == 4 })

        // Waits until a socket for user 2 is registered in Messages.sockets, so the reply sent
        // next can reach the open chat live.
        ui.waitUntil(10_000) { ui.waitForIdle(); Messages.sockets.containsValue(2) }
        sendAs(4, "messages/send", JSONObject().put("to_user_id", 2).put("content", "毛坯已点数"))
        bubble("毛坯已点数")
        // The expected source is built the same way from the default notification URI, so it
        // compares equal to the one the player received.
        val sound = DataSource.toDataSource(ui.activity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        ui.waitUntil(5_000) { ui.waitForIdle(); sound in played }

        // Back on the list, a message that arrives while the chat is closed is unread: the badge
        // becomes 2, the group's 1 plus this 1, and the row shows a count of 1.
        ui.onNodeWithContentDescription("返回").performClick()
        sendAs(4, "messages/send", JSONObject().put("to_user_id", 2).put("content", "还差两件"))
        badge(2)
        scrollTo("赵师傅")
        row("赵师傅", "还差两件", "1")
    }

    @Test
    fun groupChatMarksReadShowsReadCountsAndMembers() {
        login("manager")
        app.open("msg")
        app.click("一车间生产群")
        app.waitFor("今天首检全部合格")
        app.waitFor("已读2")
        val read = Db.get("group_messages", 1).getJSONArray("read_user_ids")
        // Opening the group adds the manager's id 2 to the message's read_user_ids.
        assertTrue((0 until read.length()).any { read.getInt(it) == 2 })
        app.type("输入消息", "收到")
        app.click("发送")
        // In a group of 3 members, a new message from the manager is read by none of the other 2
        // members, hence 已读0 · 未读2.
        bubble("已读0 · 未读2")
        app.waitFor("李检验、赵师傅")
        app.click("成员")
        app.waitFor("群成员（3）")
        // The name is looked for only inside the dialog, so a match elsewhere on the screen cannot
        // pass the check.
        ui.onNode(hasText("王主管") and hasAnyAncestor(isDialog())).assertExists()
    }

    @Test
    fun sendsAnImageOpensItsPreviewAndRecordsAndPlaysVoice() {
        val players = ArrayList<MediaPlayer>()
        // Every created MediaPlayer is collected, so the voice player can be inspected; each
        // source reports a 60-second duration.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        login("manager")
        openWorkerChat()

        val image = Uri.parse("content://com.elrirex.test/part.jpg")
        // Registers three bytes behind the content URI, so the picked image can be read through
        // the content resolver.
        shadowOf(ui.activity.contentResolver).registerInputStream(image, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        app.click("图片")
        // The 图片 tap must start a GET_CONTENT request for a result; the test answers it with the
        // image URI on the UI thread, as a picker's return would arrive.
        val request = shadowOf(ui.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        ui.runOnUiThread { shadowOf(ui.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(image)) }
        // waitForIdle inside the poll lets pending work run before each check for a stored message
        // with image_path.
        ui.waitUntil(10_000) { ui.waitForIdle(); Db.table("messages").any { it.has("image_path") } }
        ui.waitUntil(10_000) { ui.onAllNodesWithContentDescription("聊天图片").fetchSemanticsNodes().isNotEmpty() }
        // Coil draws nothing here (no image decoding under Robolectric), so the tap goes through the click action.
        ui.onNodeWithContentDescription("聊天图片").performSemanticsAction(SemanticsActions.OnClick)
        ui.onNodeWithContentDescription("预览图片").assertExists()
        ui.onNodeWithContentDescription("预览图片").performClick()

        shadowOf(ui.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Bytes are placed at cacheDir/chat_voice.m4a before recording starts; the permission
        // grant above is needed before 录音 is tapped.
        File(ui.activity.cacheDir, "chat_voice.m4a").writeBytes(byteArrayOf(9, 9, 9))
        app.click("录音")
        app.click("停止并发送")
        // The image above may take its height after the list scrolled to the end: scroll to the voice.
        scrollTo("\u2033 语音")
        // The newest message is the voice message, and it goes to user 4 like the image.
        val voice = Db.table("messages").last()
        assertEquals(4, voice.optInt("to_user_id"))
        app.click("语音")
        // Polls until the most recently created player is playing.
        ui.waitUntil(5_000) { ui.waitForIdle(); players.lastOrNull()?.isPlaying == true }
        val clip = Uri.parse(Api.fileUrl("chat_audio/" + voice.optInt("id")))
        // The player's source must equal Api.fileUrl for chat_audio/ plus the message id, so
        // playback comes from that file URL and not from the local recording.
        assertEquals(DataSource.toDataSource(ui.activity, clip), shadowOf(players.last()).dataSource)
    }

    @Test
    fun notificationsFilterConfirmDoneAndOpenTheTarget() {
        login("manager")
        app.open("msg")
        app.click("通知")
        app.waitFor("系统维护通知")
        app.click("未确认")
        // The 未确认 filter must hide the maintenance notice; the wait ends once no node contains its
        // title.
        ui.waitUntil(5_000) { runCatching { ui.onNode(hasText("系统维护通知", substring = true)).assertDoesNotExist() }.isSuccess }
        // Clicks the clickable node inside the notification's row, not the row itself, which would
        // open the target; afterwards notification 3 must read confirmed.
        ui.onNode(hasClickAction() and hasAnyAncestor(hasText("来料待检：CG250305-01"))).performClick()
        ui.waitUntil(5_000) { ui.waitForIdle(); Db.get("notifications", 3).optString("status") == "confirmed" }

        app.click("已确认")
        app.waitFor("待检验：主轴颈精磨")
        // In the 已确认 list, the same row action moves notification 2 from confirmed to done.
        ui.onNode(hasClickAction() and hasAnyAncestor(hasText("待检验：主轴颈精磨"))).performClick()
        ui.waitUntil(5_000) { ui.waitForIdle(); Db.get("notifications", 2).optString("status") == "done" }

        app.click("全部")
        scrollTo("新派工：曲轴粗车")
        app.click("新派工：曲轴粗车")
        // Tapping the row itself navigates to 质检报工 and, as the next assertion shows, leaves
        // notification 1 confirmed.
        ui.waitUntil(5_000) { runCatching { ui.onNodeWithTag("title").assertTextEquals("质检报工") }.isSuccess }
        assertEquals("confirmed", Db.get("notifications", 1).optString("status"))

        // A confirmed or done task notification opens that task in 车间报工 …
        app.open("msg")
        app.click("通知")
        app.click("已完成")
        app.click("待检验：主轴颈精磨")
        app.waitFor("第 3 道 · 抛光")
        // A purchase-order notice opens that order in 采购与热处理.
        app.open("msg")
        app.click("通知")
        app.click("已确认")
        app.click("来料待检：CG250305-01")
        app.waitFor("采购明细")
    }
}
