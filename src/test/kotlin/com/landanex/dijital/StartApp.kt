package com.landanex.dijital

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.landanex.dijital.stub.ShopStubServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * The start: plays the host's part for the real MainActivity under Robolectric, against the shop
 * server's stand-in from stubs/, prints the first screen's texts and writes a PNG of the window.
 * Run with `mvn -B -q test-compile exec:exec@start`; its name keeps it out of the test run.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = ShopStubServer().start()
        try {
            ApplicationProvider.getApplicationContext<Context>()
                .getSharedPreferences("landanex_prefs", Context.MODE_PRIVATE)
                .edit().putString("api_base_url", server.baseUrl).commit()
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                // The home screen has loaded once the stand-in's categories are shown.
                val firstCategory = server.store.categories.first().name
                compose.waitUntil(15_000) { compose.onAllNodesWithText(firstCategory).fetchSemanticsNodes().isNotEmpty() }
                compose.waitForIdle()
                println(compose.onRoot(useUnmergedTree = true).printToString())
                val png = File("target/start-home.png").absoluteFile
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                println("Screenshot: $png")
            }
        } finally {
            server.stop()
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful() && result.runCount > 0) 0 else 1)
        }
    }
}
