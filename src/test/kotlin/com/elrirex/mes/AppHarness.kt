package com.elrirex.mes

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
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
@RunWith(RobolectricTestRunner::class)
abstract class AppHarness {
    // Effects and rememberCoroutineScope run on the main thread as in the app (the rule's default
    // test dispatcher resumes them on the IO thread, where a toast cannot be shown).
    @OptIn(ExperimentalTestApi::class)
    val ui = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                Db.reset()
                Session.logout()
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
