/*
 * Captures the start-up screen for a person to inspect. It launches MainActivity on a landscape
 * 960x540 dp xhdpi screen with nothing seeded, lets time pass, prints every text and draws the
 * window to a PNG.
 */
package com.syranix

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on this machine: Robolectric hosts MainActivity as a TV would, this prints the
 * texts on screen and saves target/screenshot.png. It checks nothing; surefire runs it only when
 * asked by name (see the README).
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class StartApp {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Walks the unmerged tree depth-first, a node's own texts before its children's, so nested
     * texts are listed one by one.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }

    @Test fun start() {
        // Moves the test clock two seconds ahead so effects delayed at start have run before the
        // screen is read.
        compose.mainClock.advanceTimeBy(2_000)
        compose.waitForIdle()
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("screen: $it") }
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Drawing the decor view gives real pixels only because of the native graphics mode set
        // above.
        view.draw(Canvas(bitmap))
        // The target folder must already exist or opening the stream throws; the quality argument
        // has no effect on PNG.
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/screenshot.png")
    }
}
