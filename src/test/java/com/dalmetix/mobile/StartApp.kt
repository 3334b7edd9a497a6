package com.dalmetix.mobile

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): runs the app under Robolectric, its host here, against the
 * stand-in server, prints the texts on the screen and writes a screenshot to target/. Surefire
 * leaves it out of the test run; `-Dtest=StartApp` runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val signedIn = System.getProperty("dalmetix.start.signedIn").toBoolean()
        val scenario = if (signedIn) launchSignedIn() else launchApp()
        compose.waitForText(if (signedIn) "TRENDING NOW" else "Save and continue")
        Thread.sleep(2_000)
        compose.waitForIdle()
        println("== Dalmetix on screen (stand-in at ${StandIn.server.baseUrl}, key ${StandIn.server.apiKey})")
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
            .filter { it.isNotBlank() }
            .distinct()
            .forEach { println(it) }
        val shot = File("target/dalmetix-start.png")
        scenario.onActivity { activity ->
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("== Screenshot: ${shot.absolutePath}")
    }

    companion object {
        /** Before the app is built: its TMDB client reads the stand-in's address once. */
        @BeforeClass @JvmStatic fun standIn() = StandIn.start()
    }
}
