/*
 * Robolectric tests that start AppActivity against a local BackendServer serving files from
 * stubs/server/data. The server starts once for the whole class on a port the system picks, and
 * its base URL is published through the evdarix.backend.url system property, which is cleared
 * before the server stops. The tests wait with settle, which runs main-thread work while
 * background work delivers results, and then check the feed tabs and the kiosk message dialog.
 */
package com.evdarix.app

import android.content.Intent
import android.os.Environment
import android.os.Looper
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.evdarix.mlks.R
import com.google.android.material.tabs.TabLayout
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.BackendServer

/** The launcher starts on the feeds home, which lists the backend stand-in's feeds as tabs. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    companion object {
        lateinit var server: BackendServer
            private set

        @BeforeClass @JvmStatic
        fun startBackend() {
            server = BackendServer.start(0, File("stubs/server/data"))
            System.setProperty("evdarix.backend.url", server.baseUrl())
        }

        @AfterClass @JvmStatic
        fun stopBackend() {
            System.clearProperty("evdarix.backend.url")
            server.stop()
        }

        /** The app's external storage mounted, as on a phone (downloads pick their storage by its state). */
        fun mountStorage() {
            val app = RuntimeEnvironment.getApplication()
            ShadowEnvironment.setExternalStorageState(app.getExternalFilesDir(null), Environment.MEDIA_MOUNTED)
        }

        /** Idles the main looper until the condition holds (the feeds come from an io thread). */
        fun settle(until: () -> Boolean) {
            // Waits at most ten seconds, and on timeout returns without failing, leaving the
            // assertions to report what state was reached. Each round runs queued main-thread
            // work, then sleeps 50 ms so other threads can post more.
            val end = System.currentTimeMillis() + 10_000
            while (!until() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            // One last idle runs whatever was posted after the condition became true.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun startsOnTheFeedsOfTheBackend() {
        val activity = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        // The first start shows the tutorial over the feeds; Skip goes back to them.
        settle { activity.findViewById<android.view.View>(R.id.skipButton) != null }
        activity.findViewById<android.view.View>(R.id.skipButton).performClick()
        val pager = activity.findViewById<ViewPager>(R.id.viewpager)
        // A pager with more than one page means the feeds have arrived.
        settle { (pager.adapter?.count ?: 0) > 1 }

        val tabs = activity.findViewById<TabLayout>(R.id.tablayout)
        // The non-null assertion relies on every index below tabCount having a tab.
        val titles = (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
        assertTrue(titles.toString(), titles.size > 1)
        assertEquals(activity.getString(R.string.ks_news_title), activity.title)
    }

    @Test
    fun showsTheKioskMessageUnderTheKioskTitle() {
        // The message extra makes the activity show an alert dialog at startup; the test takes the
        // latest dialog and checks its title against the app configuration's kiosk title and its
        // message against the extra.
        val intent = Intent(Intent.ACTION_MAIN).putExtra("KIOSK_DISPLAY_MESSAGE", "Nouveau numéro disponible")
        val activity = Robolectric.buildActivity(AppActivity::class.java, intent).setup().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.appConfiguration.kioskTitle(activity), shadowOf(dialog).title)
        assertEquals("Nouveau numéro disponible", shadowOf(dialog).message)
    }
}
