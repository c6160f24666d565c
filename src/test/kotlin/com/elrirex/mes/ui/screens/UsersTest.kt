/*
 * UI tests of the employee-account module and the department and team lists, run against the
 * stub's seeded tables. Each test logs in as admin or manager and drives the screens through the
 * dialog helpers below. It then checks both the text on screen and the rows left in Db.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.elrirex.mes.AppHarness
import com.elrirex.mes.data.Session
import com.elrirex.mes.stub.Db
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/** Employee accounts (module users) and the read-only departments and teams. */
@Config(qualifiers = "h2000dp")
class UsersTest : AppHarness() {
    /**
     * Polls for up to 15 s until no node's text equals the given text exactly; it times out and
     * fails the test if the text stays.
     */
    private fun gone(text: String) = ui.waitUntil(15_000) { ui.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /**
     * single also fails when two rows share the username, so it asserts uniqueness as well.
     */
    private fun user(name: String) = Db.table("users").single { it.optString("username") == name }

    /**
     * Limiting the match to editable nodes inside a dialog keeps the list screen's search box out.
     * Replacement overwrites the whole content, so a second call on the same field drops the
     * earlier value.
     */
    private fun field(label: String, value: String) =
        ui.onNode(hasSetTextAction() and hasText(label) and hasAnyAncestor(isDialog())).performScrollTo().performTextReplacement(value)

    private fun pick(label: String, option: String) {
        // The dialog field is clicked first to open its dropdown.
        ui.onNode(hasText(label) and hasAnyAncestor(isDialog())).performScrollTo().performClick()
        // Only a node inside the popup is clicked, never a list row behind the dialog that shows
        // the same text.
        ui.onNode(hasText(option) and hasAnyAncestor(isPopup())).performClick()
    }

    private fun openUsers() {
        login("admin")
        app.open("users")
        // A seeded employee's name is the sign that the list has loaded.
        app.waitFor("赵师傅")
    }

    @Test
    fun adminListsAndSearchesUsers() {
        openUsers()
        app.waitFor("部门：机加工一车间 / 单机班")
        // onNode needs exactly one match; on the list screen the search box is the only editable
        // node.
        ui.onNode(hasSetTextAction()).performTextInput("赵")
        gone("王主管")
        app.waitFor("赵师傅")
    }

    @Test
    fun nonAdminSeesTheRefusal() {
        login("manager")
        app.open("users")
        app.waitFor("仅系统管理员可访问员工账号")
        // The refusal replaces the list, so no seeded row is rendered at all.
        assertEquals(0, ui.onAllNodesWithText("赵师傅").fetchSemanticsNodes().size)
    }

    @Test
    fun createsAUserWhoCanLogIn() {
        openUsers()
        ui.onNodeWithText("＋ 新增", useUnmergedTree = true).performClick()
        app.waitFor("新增员工账号")
        field("登录账号", "sun")
        field("姓名", "孙师傅")
        pick("角色", "检验员")
        pick("所属部门", "机加工二车间")
        // The team list follows the department: only the second workshop's team is offered.
        ui.onNode(hasText("班组（按部门联动）") and hasAnyAncestor(isDialog())).performScrollTo().performClick()
        assertEquals(0, ui.onAllNodes(hasText("单机班") and hasAnyAncestor(isPopup())).fetchSemanticsNodes().size)
        ui.onNode(hasText("线长组") and hasAnyAncestor(isPopup())).performClick()
        field("电话", "13900000000")
        // Three characters is below the six-character minimum, so saving is refused and the dialog
        // stays open for a retry.
        field("初始密码（至少 6 位）", "123")
        app.click("保存")
        app.waitFor("密码至少 6 位")
        field("初始密码（至少 6 位）", "sun123")
        app.click("保存")
        // The dialog title disappearing is the sign that the save went through.
        gone("新增员工账号")
        app.waitFor("部门：机加工二车间 / 线长组")
        val row = user("sun")
        // The password is stored exactly as typed, and the department and team are stored as their
        // ids.
        assertEquals(listOf("inspector", 2, 3, "sun123"), listOf(row.get("role"), row.get("dept_id"), row.get("team_id"), row.get("password")))

        app.open("logout")
        ui.onNodeWithText("退出").performClick()
        app.waitFor("服务器设置")
        // Logging back in with the new account proves the stored password works; Session then
        // holds its role.
        login("sun")
        assertEquals("inspector", Session.role)
    }

    @Test
    fun editingKeepsAnUnchangedPasswordAndAMovedUserLeavesTheOldTeam() {
        openUsers()
        // Newest first: the worker (id 4, team 单机班 of the first workshop) follows the boss (id 5).
        ui.onAllNodesWithText("编辑")[1].performClick()
        app.waitFor("编辑员工账号")
        field("电话", "13800000004")
        pick("状态", "停用")
        pick("所属部门", "机加工二车间")
        app.click("保存")
        gone("编辑员工账号")
        app.waitFor("电话：13800000004")
        app.waitFor("部门：机加工二车间")
        val row = user("worker")
        // The phone and status (0 for 停用) change and the untouched password keeps its old value.
        // Moving the user to another department resets team_id to 0, because the old team belonged
        // to the first workshop.
        assertEquals(listOf("13800000004", 0, "worker123", 2, 0), listOf(row.get("phone"), row.get("status"), row.get("password"), row.get("dept_id"), row.get("team_id")))
    }

    @Test
    fun departmentsAndTeamsAreReadOnlyLists() {
        login("manager")
        app.open("departments")
        app.waitFor("JG1 · 员工 5 人")
        app.waitFor("JG2 · 员工 0 人")
        ui.onNodeWithText("班组").performClick()
        app.waitFor("DJ · 员工 1 人")
        app.waitFor("线长组")
        // With no 编辑 buttons on the screen, both lists are read-only.
        assertEquals(0, ui.onAllNodesWithText("编辑").fetchSemanticsNodes().size)
    }
}
