package com.elrirex.mes

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.content.FileProvider
import com.elrirex.mes.data.Session
import com.elrirex.mes.stub.AppDriver
import com.elrirex.mes.stub.Db
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner

/** Every UI test: fresh stub data, a logged-out app, then MainActivity; [app] drives it like a user. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
abstract class AppHarness {
    // Effects and coroutine scopes run on the main thread, as on a device (the test default would
    // resume them on the IO thread after onIo).
    val ui = createAndroidComposeRule(MainActivity::class.java, Dispatchers.Main)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                Db.reset()
                Session.logout()
                // FileProvider caches each authority's folders statically; each test has its own data dir.
                (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
                base.evaluate()
            }
        }
    }.around(ui)

    val app by lazy { AppDriver(ui) }

    /** Logs in as a seed user (password: name + "123") and waits for the shell. */
    fun login(user: String) {
        app.login(user, user + "123")
        app.waitFor("可视化大屏")
    }
}
