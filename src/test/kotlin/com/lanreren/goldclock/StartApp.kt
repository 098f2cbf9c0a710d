package com.lanreren.goldclock

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.lanreren.goldclock.stubs.SupabaseStandIn
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: Robolectric hosts the app as Android would (GoldClockApp created,
 * MainActivity launched) with the Supabase stand-in on PostgreSQL at the URL the app's setting
 * names, and writes what the first screen shows to target/start/ as a picture and as text.
 */
fun main() {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    val server = SupabaseStandIn(54321).start()
    val result = JUnitCore.runClasses(StartApp::class.java)
    server.stop()
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstScreen() {
        app.mainClock.advanceTimeBy(3_000)
        app.waitForIdle()
        val out = File("target/start").apply { mkdirs() }
        val root = app.activity.window.decorView
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        File(out, "first-screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File(out, "first-screen.txt").writeText(app.onRoot().printToString(Int.MAX_VALUE))
        println("First screen written to ${out.absolutePath}/first-screen.png and first-screen.txt")
    }
}
