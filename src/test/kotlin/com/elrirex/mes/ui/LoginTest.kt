/*
 * Drives the login screen through the shared harness and checks what each path leaves in Session:
 * a normal login, a password the server rejects, the server address kept behind its own password,
 * a boss choosing a workshop, and drawer entries opening modules by title.
 */
package com.elrirex.mes.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithTag
import com.elrirex.mes.AppHarness
import com.elrirex.mes.data.Session
import com.elrirex.mes.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : AppHarness() {
    @Test
    fun logsInAndShowsTheShell() {
        login("worker")
        assertEquals("worker", Session.userName)
        assertTrue(Session.isLoggedIn)
    }

    @Test
    fun wrongPasswordShowsTheServerError() {
        app.login("worker", "nope")
        app.waitFor("用户名或密码错误").assertIsDisplayed()
        assertTrue(!Session.isLoggedIn)
    }

    @Test
    fun serverAddressIsBehindThePasswordAndSaved() {
        // The address field is reached only after the server password dialog accepts; a wrong
        // password first shows 密码错误.
        app.click("服务器设置")
        app.type("服务器密码", "wrong")
        app.click("确定")
        app.waitFor("密码错误")
        app.type("服务器密码", "CHANGE_ME")
        app.click("确定")
        app.type("服务器地址", StubServer.url.removePrefix("http://"))
        app.type("账号", "admin")
        app.type("密码", "admin123")
        app.click("登录")
        app.waitFor("可视化大屏")
        assertEquals(StubServer.url + "/api", Session.baseUrl)
    }

    @Test
    fun bossChoosesTheDepartment() {
        app.login("boss", "boss123")
        app.click("机加工二车间")
        app.waitFor("可视化大屏")
        assertEquals(2, Session.deptId)
        assertEquals("机加工二车间", Session.deptName)
    }

    @Test
    fun drawerListsTheServerNavAndOpensAModule() {
        login("manager")
        app.open("customers")
        ui.onNodeWithTag("title").assertTextEquals("客户")
        app.open("qrcode")
        ui.onNodeWithTag("title").assertTextEquals("二维码标签")
    }
}
