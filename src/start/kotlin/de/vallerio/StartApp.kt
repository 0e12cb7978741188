/*
 * Drives MainActivity through a click script: start() shows screen 0, then for each label finds
 * the first matching node, scrolls to it if needed, clicks and shows the next screen. show()
 * always waits for idle and prints every root's semantics tree. Only in native graphics mode does
 * it also paint the activity window into a bitmap and lay the dialog and popup windows over it.
 */
package de.vallerio

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.WindowManager
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry
import java.io.File

/**
 * The app's start on this machine: launches MainActivity under Robolectric, prints what the
 * screen shows and saves target/screenshots/start-N.png. `-Dclicks="A;B"` clicks the nodes with
 * text or content description A, then B (scrolled into view first when it sits in a scrolling
 * list), printing and saving the screen after each click; dialogs and popups are drawn onto it.
 * Screenshots need Robolectric's native graphics (pom profile start-native-graphics, x86_64 only);
 * in the legacy mode they are left out. The screen is Robolectric's default size: with a width or
 * height qualifier, Compose never got idle once a dialog with a text field opened.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Read from the running test's Robolectric configuration on every access; true only in NATIVE
     * graphics mode.
     */
    private val native get() = ConfigurationRegistry.get(GraphicsMode.Mode::class.java) == GraphicsMode.Mode.NATIVE

    private fun show(step: Int) {
        rule.waitForIdle()
        val roots = rule.onAllNodes(isRoot())
        println("===== screen $step =====")
        // Every root is printed, since each dialog and popup is its own window root beside the
        // activity's; Int.MAX_VALUE prints the full depth.
        for (i in 0 until roots.fetchSemanticsNodes().size) println(roots[i].printToString(Int.MAX_VALUE))
        if (!native) return
        val main = draw(rule.activity.window.decorView)
        val canvas = Canvas(main)
        val dialogs = rule.onAllNodes(isDialog()).fetchSemanticsNodes()
        // 0x52000000 is ARGB black with alpha 0x52, a translucent scrim drawn once under all
        // dialogs to dim the activity image.
        if (dialogs.isNotEmpty()) canvas.drawColor(0x52000000)
        dialogs.forEach {
            val d = draw((it.root as ViewRootForTest).view.rootView)
            // Dialogs are centred: a 600-wide dialog on a 720-wide window starts at (720 - 600) /
            // 2 = 60 pixels, and dividing by 2f keeps half pixels.
            canvas.drawBitmap(d, (main.width - d.width) / 2f, (main.height - d.height) / 2f, null)
        }
        rule.onAllNodes(isPopup()).fetchSemanticsNodes().forEach {
            val popup = (it.root as ViewRootForTest).view.rootView
            // Popups carry their own window position in their WindowManager.LayoutParams, so they
            // are drawn at that x and y instead of centred.
            val at = popup.layoutParams as WindowManager.LayoutParams
            canvas.drawBitmap(draw(popup), at.x.toFloat(), at.y.toFloat(), null)
        }
        // The folder is relative to the working directory and created on each call, and a rerun
        // overwrites earlier screenshots with the same step number.
        val file = File(File("target/screenshots").apply { mkdirs() }, "start-$step.png")
        file.outputStream().use { main.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }

    /**
     * Paints a view at its current laid-out size into a new ARGB_8888 bitmap.
     */
    private fun draw(view: View): Bitmap =
        Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

    @Test
    fun start() {
        if (!native) println("no screenshots: they need Robolectric's native graphics (its runtime here is for Linux x86_64 only)")
        show(0)
        // For -Dclicks="A;;B" the blank part is dropped and the two clicks become screens 1 and 2;
        // without the property only screen 0 is taken.
        System.getProperty("clicks").orEmpty().split(';').filter { it.isNotBlank() }.forEachIndexed { i, label ->
            println("----- click: $label")
            // The unmerged tree lets a text inside a merged button match, and onFirst picks the
            // first of several nodes with the same label; no match fails the run.
            val node = rule.onAllNodes(hasText(label) or hasContentDescription(label), useUnmergedTree = true).onFirst()
            // Scrolling is only attempted when some ancestor can scroll, since performScrollTo
            // fails on nodes outside a scrolling container.
            if (hasAnyAncestor(hasScrollAction()).matches(node.fetchSemanticsNode())) node.performScrollTo()
            node.performClick()
            show(i + 1)
        }
    }
}
