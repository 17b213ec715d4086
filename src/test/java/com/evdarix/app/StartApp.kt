/*
 * Runs the app's launcher activity once under Robolectric, the way a person starting the app
 * would, and records what ends up on screen. A class-level hook starts the in-process backend and
 * publishes its base URL as a system property before any activity is built. The single test builds
 * the launch intent from optional system properties and runs the main looper against wall-clock
 * time for a settle period. It then renders the window at a fixed pixel size and dumps the visible
 * view tree, plus any alert dialog that is showing, as indented text.
 */
package com.evdarix.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import server.BackendServer

/**
 * The start command (README "Start"): starts the backend stand-in, launches the manifest's
 * launcher activity (AppApplication, then AppActivity) with the optional deep link
 * (-Dstart.deeplink) and kiosk message (-Dstart.message), lets it settle, and writes
 * target/start/screen.png and target/start/views.txt. Runs only when asked for with -Dstart=true.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi") // the screenshot's 1080x1920 pixels
class StartApp {

    companion object {
        /**
         * Runs once before the test and before Robolectric creates any activity, so the property
         * is already set when the app starts. The published address is read back from the server's
         * baseUrl() rather than built from the port argument.
         */
        @org.junit.BeforeClass @JvmStatic
        fun startBackend() {
            if (System.getProperty("start") == "true") {
                val server = BackendServer.start(0, File("stubs/server/data"))
                System.setProperty("evdarix.backend.url", server.baseUrl())
            }
        }
    }

    @Test
    fun start() {
        // Without the property the test is reported as skipped rather than failed; the backend
        // hook checks the same property, so ordinary runs start no server either.
        assumeTrue("run with -Dstart=true", System.getProperty("start") == "true")
        AppStartTest.mountStorage()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // An empty property counts as absent. A non-empty deep link turns the launcher intent into
        // an ACTION_VIEW intent carrying that URI, and the launcher category stays on it.
        System.getProperty("start.deeplink")?.takeIf { it.isNotEmpty() }?.let { intent.action = Intent.ACTION_VIEW; intent.data = Uri.parse(it) }
        System.getProperty("start.message")?.takeIf { it.isNotEmpty() }?.let { intent.putExtra("KIOSK_DISPLAY_MESSAGE", it) }
        val activity = Robolectric.buildActivity(AppActivity::class.java, intent).setup().visible().get()
        // The settle time defaults to 8000 ms; a non-numeric value makes toLong throw, which ends
        // the run.
        val end = System.currentTimeMillis() + (System.getProperty("start.settle.ms") ?: "8000").toLong()
        while (System.currentTimeMillis() < end) {
            // The host's clock moves as a device's does: frames, delayed work (an install after a download).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // Sleeping as well as idling keeps the looper's clock in step with real time, so work
            // finished on other threads has time to arrive between ticks; each pass advances about
            // 50 ms on both clocks.
            Thread.sleep(50)
        }
        val out = File("target/start").apply { mkdirs() }
        val root = activity.window.decorView
        // Measuring and laying out explicitly at 1080x1920 pins the capture to the bitmap's size,
        // whatever layout the settle loop left behind.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val lines = mutableListOf<String>()
        // The dump skips a view that is not VISIBLE together with its whole subtree. Each line is
        // two spaces per depth level, then the class's simple name, then #entryName when the id
        // resolves, then the quoted text of a non-empty TextView. For example, a visible TextView
        // with id title and text Bonjour at depth 2 prints as four spaces followed by TextView
        // #title "Bonjour".
        fun dump(view: View, depth: Int) {
            if (view.visibility != View.VISIBLE) return
            val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
            // An id set in code may have no resource entry; getResourceEntryName then throws, and
            // the id is left out instead of ending the dump.
            val id = if (view.id != View.NO_ID) runCatching { " #" + view.resources.getResourceEntryName(view.id) }.getOrDefault("") else ""
            lines.add("  ".repeat(depth) + view.javaClass.simpleName + id + text)
            if (view is ViewGroup) (0 until view.childCount).forEach { dump(view.getChildAt(it), depth + 1) }
        }
        dump(root, 0)
        // Idling once more lets pending main-looper work, such as showing a dialog, run before the
        // latest alert dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        // A dialog lives in its own window outside the activity's decor view, so it is dumped
        // separately under a dialog: heading, starting at depth 1.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { dialog ->
            lines.add("dialog:")
            dump(dialog.window!!.decorView, 1)
        }
        File(out, "views.txt").writeText(lines.joinToString("\n") + "\n")
        println("start: wrote ${out.absolutePath}/screen.png and views.txt")
    }
}
