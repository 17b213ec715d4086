/*
 * Runs two Robolectric tests against the backend started once for the class. The first builds an
 * activity for the bare catalog link and for one whose path is "title" with no mid, and expects
 * KSKioskFragment in the root container for both. The second sets KSKioskCatalogFragment as root,
 * counts the items of its RecyclerView, and expects the same count after the activity is
 * recreated.
 */
package com.evdarix.mlks.module.kiosk

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.app.AppActivity
import com.evdarix.app.AppStartTest
import com.evdarix.lib.mlkc.model.KCCategory
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.mlks.R
import com.evdarix.mlks.module.kiosk.catalog.KSKioskCatalogFragment
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The catalog deep link opens the kiosk, and a path it cannot resolve falls back to it. */
@RunWith(RobolectricTestRunner::class)
class KioskScreenTest {

    companion object {
        @BeforeClass @JvmStatic
        fun start() = AppStartTest.startBackend()

        @AfterClass @JvmStatic
        fun stop() = AppStartTest.stopBackend()
    }

    @Test
    fun aCatalogDeepLinkOpensTheKioskAndAnOddPathFallsBackToIt() {
        // The second link names a title but gives no mid, so it cannot be resolved and must fall
        // back to the kiosk.
        for (link in listOf("evdarix+dossierfamilialmagazine://catalog", "evdarix+dossierfamilialmagazine://catalog/title")) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
            val activity = Robolectric.buildActivity(AppActivity::class.java, intent).setup().get()
            AppStartTest.settle { activity.supportFragmentManager.findFragmentById(R.id.ks_root_container) is KSKioskFragment }
            assertTrue(link, activity.supportFragmentManager.findFragmentById(R.id.ks_root_container) is KSKioskFragment)
        }
    }

    @Test
    fun theCatalogueKeepsItsCategoryRowsWhenTheActivityIsRecreated() {
        val controller = Robolectric.buildActivity(AppActivity::class.java).setup()
        // Waits for at least one stored category, so the catalogue has rows to count.
        AppStartTest.settle { Utils.getRealmInstance().where(KCCategory::class.java).count() > 0 }
        controller.get().setRootFragment(KSKioskCatalogFragment())
        // Reads the adapter of the RecyclerView taken as the first child of the fragment's root
        // view. Yields 0 while the fragment or its view is absent.
        val rows = { (controller.get().supportFragmentManager.findFragmentById(R.id.ks_root_container) as? KSKioskCatalogFragment)
            ?.view?.let { ((it as ViewGroup).getChildAt(0) as RecyclerView).adapter!!.itemCount } ?: 0 }
        AppStartTest.settle { rows() > 1 }
        val shown = rows()
        assertTrue(shown.toString(), shown > 1)
        controller.recreate()
        // The recreated catalogue must come back with exactly the row count seen before recreate.
        AppStartTest.settle { rows() == shown }
        assertEquals(shown, rows())
    }
}
