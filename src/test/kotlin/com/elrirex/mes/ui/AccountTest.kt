/*
 * Drives account and settings flows through the real UI on Robolectric. Each test logs in through
 * the harness, opens drawer entries via app, then checks the outcome in Session, through Api, or
 * directly in the stub Db.
 */
package com.elrirex.mes.ui

import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.elrirex.mes.AppHarness
import com.elrirex.mes.data.Api
import com.elrirex.mes.data.ApiException
import com.elrirex.mes.data.Session
import com.elrirex.mes.stub.Db
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

class AccountTest : AppHarness() {
    /**
     * Reads the stored password from the stub users table; first throws if no row has that
     * username.
     */
    private fun password(user: String) = Db.table("users").first { it.optString("username") == user }.optString("password")

    /** Opens the drawer at its last entries (the settings). */
    private fun drawerEnd() = ui.also {
        it.onNodeWithContentDescription("菜单").performClick()
        // Scrolls the drawer's scrollable list until the logout tag is reached, so entries near
        // the end are composed before a test looks for them.
        it.onNode(hasScrollToNodeAction() and hasAnyAncestor(hasTestTag("drawer"))).performScrollToNode(hasTestTag("logout"))
    }

    @Test
    fun logoutEndsTheTokenAndReturnsToLogin() {
        login("worker")
        val token = Session.token
        app.open("logout")
        ui.onNodeWithText("退出").performClick()
        app.waitFor("服务器设置")
        assertTrue(!Session.isLoggedIn)
        // Putting the old token back and still getting ApiException shows logout ended the token
        // on the server side, not just in Session.
        Api.token = token
        assertThrows(ApiException::class.java) { Api.get("auth/me") }
    }

    @Test
    fun changedPasswordIsStoredForTheNextLogin() {
        login("worker")
        app.open("pwd")
        app.type("原密码", "worker123")
        app.type("新密码（至少 6 位）", "secret9")
        app.type("确认新密码", "secret9")
        app.click("保存")
        // waitForIdle inside the loop lets the save coroutine finish before the stub table is read
        // again.
        ui.waitUntil(5_000) { ui.waitForIdle(); password("worker") == "secret9" }
        ui.waitUntil(5_000) { ui.onAllNodesWithText("确认新密码").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun passwordDialogRefusesMismatchAndWrongOldPassword() {
        login("worker")
        app.open("pwd")
        app.type("原密码", "wrong-old")
        app.type("新密码（至少 6 位）", "secret9")
        app.type("确认新密码", "secret8")
        app.click("保存")
        // The first attempt has both a wrong old password and a mismatch, yet the mismatch is what
        // gets reported.
        app.waitFor("两次输入的新密码不一致")
        app.type("确认新密码", "secret9")
        app.click("保存")
        app.waitFor("原密码错误")
        assertEquals("worker123", password("worker"))
    }

    @Test
    fun bossSwitchesTheDepartment() {
        // Uses app.login directly because this account picks a department before the shell
        // appears.
        app.login("boss", "boss123")
        app.click("机加工二车间")
        app.waitFor("可视化大屏")
        app.open("dept")
        ui.onNodeWithText("机加工一车间").performClick()
        app.waitFor("部门：机加工一车间")
        assertEquals(1, Session.deptId)
        assertEquals("机加工一车间", Session.deptName)
    }

    @Test
    fun updateIsDownloadedAndHandedToTheInstaller() {
        login("worker")
        app.open("upd")
        app.waitFor("发现新版本 v1.1")
        app.click("下载并安装")
        // The update dialog disappearing marks the end of the download.
        ui.waitUntil(10_000) { ui.onAllNodesWithText("发现新版本", substring = true).fetchSemanticsNodes().isEmpty() }
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The file must land under the cache dir's update folder with the full expected length.
        assertEquals(65536L, File(ui.activity.cacheDir, "update/elrirex-mes-latest.apk").length())
    }

    @Test
    fun skippedVersionIsNotOfferedAgain() {
        login("worker")
        app.open("upd")
        app.click("跳过此版本")
        app.open("upd")
        app.waitFor("无需更新")
    }

    @Test
    fun profileChangedOnTheServerShowsAtShellStart() {
        login("worker")
        drawerEnd().onNodeWithTag("dept").assertDoesNotExist()
        // Changes stub user 4 behind the app's back; recreating the activity restarts the shell,
        // which must then show the new role line, name and department entry.
        Db.find("users", 4)!!.put("real_name", "赵班长").put("role", "manager").put("is_boss", 1)
        ui.activityRule.scenario.recreate()
        app.waitFor("生产主管 · worker")
        app.waitFor("赵班长")
        drawerEnd().onNodeWithTag("dept").assertExists()
    }
}
