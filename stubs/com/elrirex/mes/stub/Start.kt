package com.elrirex.mes.stub

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.elrirex.mes.MainActivity
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start command (README): the stub server, then MainActivity under Robolectric (the app's host
 * here), pointed at the stub through the app's own server setting. Prints what the screen shows and
 * saves target/start.png where Robolectric's native graphics works (x86_64).
 * -Dmes.user=admin [-Dmes.password=…] logs in; -Dmes.open=<module key>[,<key>…] opens those modules in turn.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule val ui = createAndroidComposeRule(MainActivity::class.java, Dispatchers.Main)

    @Test
    fun start() {
        val app = AppDriver(ui)
        println("stub server: " + StubServer.url)
        app.pointAtStub()
        System.getProperty("mes.user")?.let {
            app.login(it, System.getProperty("mes.password") ?: (it + "123"))
            app.waitFor("可视化大屏")
        }
        for (key in System.getProperty("mes.open", "").split(",")) {
            if (key.isNotEmpty()) app.open(key)
            Thread.sleep(1500)
            ui.waitForIdle()
            println("---- screen $key ----\n" + app.screenText() + "\n----------------")
        }
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            ui.runOnUiThread {
                val view = ui.activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("screenshot: target/start.png")
        }
    }
}
