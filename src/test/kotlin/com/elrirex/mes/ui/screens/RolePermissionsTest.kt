/*
 * Drives the role permissions screen and checks what it writes into the stub database's
 * role_permissions object. Each test opens the screen as one user, ticks permission keys, then
 * presses save or cancel. Saves are awaited by polling the stored JSON rather than asserted at
 * once. The first test then logs out and back in as inspector, tying the stored set to
 * Session.permissions.
 */
package com.elrirex.mes.ui.screens

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.elrirex.mes.AppHarness
import com.elrirex.mes.data.Session
import com.elrirex.mes.stub.Db
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** Role permissions (module role_permissions): the saved sets are what login hands out. */
@Config(qualifiers = "h2000dp")
class RolePermissionsTest : AppHarness() {
    /**
     * Serialises the role's stored array, so comparisons also check order: clicking qc_record and
     * then first is expected to store ["first","qc_record"].
     */
    private fun saved(role: String) = Db.seed.getJSONObject("role_permissions").getJSONArray(role).toString()

    /** The save / cancel row sits below every permission: scrolls the list to it first. */
    private fun button(text: String) {
        // Excluding the drawer subtree makes the scroll act on the screen's own list.
        ui.onNode(hasScrollToNodeAction() and !hasAnyAncestor(hasTestTag("drawer"))).performScrollToNode(hasText(text))
        ui.onNodeWithText(text).performClick()
    }

    private fun open(user: String) {
        login(user)
        app.open("role_permissions")
        app.waitFor("work_orders")
    }

    @Test
    fun savedPermissionsComeBackAtTheRolesNextLogin() {
        open("admin")
        app.click("检验员")
        app.click("qc_record")
        app.click("first")
        button("保存")
        // Polls, idling in between, until the inspector's set is written; the manager's set must
        // stay empty.
        ui.waitUntil(15_000) { ui.waitForIdle(); saved("inspector") == """["first","qc_record"]""" }
        assertEquals("[]", saved("manager"))

        app.open("logout")
        ui.onNodeWithText("退出").performClick()
        app.waitFor("服务器设置")
        login("inspector")
        assertEquals(setOf("first", "qc_record"), Session.permissions)
        assertTrue(Session.can("qc_record"))
        assertFalse(Session.can("work_orders"))
    }

    @Test
    fun cancelDropsTheChanges() {
        open("admin")
        app.click("work_orders")
        button("取消")
        app.waitFor("work_orders")
        app.click("plans")
        button("保存")
        ui.waitUntil(15_000) { ui.waitForIdle(); saved("manager") == """["plans"]""" }
    }

    @Test
    fun onlyTheAdminSaves() {
        open("manager")
        app.click("shipments")
        button("保存")
        app.waitFor("仅系统管理员可维护角色权限")
        assertEquals("[]", saved("manager"))
    }
}
