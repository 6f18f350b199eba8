/*
 * Starts the app as the launcher would. It launches MainActivity and follows the activity it
 * started at once, if any. It lets the main looper run, draws the window into target/screen.png at
 * a 360x640dp xhdpi size, and prints the text or hint of each shown TextView.
 */
package pe.evvevo.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start, with Robolectric as Android (the README's start command): the host's part, the
 * launcher's MainActivity, the activity it starts; writes target/screen.png and prints the texts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Launch {

    @Test
    fun start() {
        Host.startProcess()
        var shown: Activity = Host.launch(MainActivity::class.java)
        // nextStartedActivity is null when MainActivity started nothing; its own screen is then
        // the one drawn.
        shadowOf(shown).nextStartedActivity?.let {
            @Suppress("UNCHECKED_CAST")
            shown = Host.launch(Class.forName(it.component!!.className) as Class<Activity>, it)
        }
        // The condition holds at once, so this is a single idle pass of the main looper, letting
        // posted layout and UI work run.
        Host.waitFor("the screen") { true }
        val root = shown.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${shown.javaClass.simpleName} (target/screen.png):")
        printTexts(root)
    }

    private fun printTexts(view: View) {
        // A view that is not shown hides its whole subtree, so the recursion stops here.
        if (!view.isShown) return
        if (view is TextView) {
            // An empty field prints its hint instead; with neither text nor hint, nothing is
            // printed.
            val text = view.text.ifEmpty { view.hint ?: "" }
            if (text.isNotEmpty()) println("  ${view.javaClass.simpleName}: $text")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
