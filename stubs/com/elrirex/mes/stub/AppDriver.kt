package com.elrirex.mes.stub

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.robolectric.Shadows.shadowOf

/**
 * Drives MainActivity the way a user does: points it at the stub through the login screen's
 * server setting, logs in, opens modules from the drawer. Used by the start command and the tests.
 */
class AppDriver(val ui: ComposeContentTestRule) {
    /** Waits until a node shows this text (or contains it) and returns the first; the main looper runs meanwhile, as on a device. */
    fun waitFor(text: String, timeout: Long = 15_000): SemanticsNodeInteraction {
        ui.waitUntil(timeout) {
            shadowOf(Looper.getMainLooper()).idle()
            ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        return ui.onAllNodesWithText(text, substring = true).onFirst()
    }

    fun click(text: String) {
        waitFor(text).performClick()
        ui.waitForIdle()
    }

    /** Replaces the text of the field labelled [label]. */
    fun type(label: String, value: String) {
        waitFor(label)
        val field = ui.onNode(hasSetTextAction() and hasText(label, substring = true))
        field.performTextClearance()
        field.performTextInput(value)
    }

    /** The login screen's server setting: the server password first, then the address. */
    fun pointAtStub() {
        click("服务器设置")
        type("服务器密码", "CHANGE_ME")
        click("确定")
        type("服务器地址", StubServer.url)
    }

    fun login(user: String, password: String) {
        pointAtStub()
        type("账号", user)
        type("密码", password)
        click("登录")
    }

    /** Opens the drawer and picks the entry with this module key. */
    fun open(key: String) {
        ui.onNodeWithContentDescription("菜单").performClick()
        ui.onNode(hasScrollToNodeAction() and hasAnyAncestor(hasTestTag("drawer"))).performScrollToNode(hasTestTag(key))
        ui.onNodeWithTag(key).performClick()
        ui.waitForIdle()
    }

    /** Every text on screen (dialogs included), in order. */
    fun screenText(): String {
        val out = ArrayList<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
            node.children.forEach { walk(it) }
        }
        ui.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { walk(it) }
        return out.joinToString("\n")
    }
}
