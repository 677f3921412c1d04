package com.landanex.dijital

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Test
import org.junit.runner.JUnitCore
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * The start: plays the host's part for the real MainActivity under Robolectric, against the shop
 * server's stand-in from stubs/ (started, and the "api_base_url" preference pointed at it, by
 * AppTestBase), prints the first screen's texts and writes a PNG of the window.
 * Run with `mvn -B -q test-compile exec:exec@start`; its name keeps it out of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp : AppTestBase() {

    @Test
    fun start() {
        val scenario = launch()
        // The home screen has loaded once the stand-in's categories are shown.
        waitFor(store.categories.first().name)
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

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful() && result.runCount > 0) 0 else 1)
        }
    }
}
