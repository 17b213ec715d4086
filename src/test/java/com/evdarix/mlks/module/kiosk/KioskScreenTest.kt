package com.evdarix.mlks.module.kiosk

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evdarix.app.AppActivity
import com.evdarix.app.AppStartTest
import com.evdarix.dependencyinjection.repository.catalog.CatalogRepository
import com.evdarix.lib.mlkc.model.KCTitle
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.mlks.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The kiosk bottom item shows the backend stand-in's catalogue: its titles as tabs, a title's issues. */
@RunWith(RobolectricTestRunner::class)
class KioskScreenTest {

    companion object {
        @BeforeClass @JvmStatic
        fun start() = AppStartTest.startBackend()

        @AfterClass @JvmStatic
        fun stop() = AppStartTest.stopBackend()
    }

    private fun View.texts(): List<String> =
        if (this is TextView) listOf(text.toString())
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).texts() } } ?: emptyList()

    @Test
    fun theKioskItemShowsTheCatalogue() {
        val activity = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        // The catalogue as the app's refresh fetches it: nothing starts that refresh yet.
        runBlocking { (activity.ksApplication.dependencies.catalogRepository as CatalogRepository).fetchCatalog() }
        AppStartTest.settle { Utils.getRealmInstance().where(KCTitle::class.java).count() == 2L }
        val bottom = activity.findViewById<BottomNavigationView>(R.id.ks_root_bottom_navigation)
        val kiosk = (0 until bottom.menu.size()).first {
            bottom.menu.getItem(it).title == activity.getString(R.string.home_menu_kiosk)
        }
        bottom.selectedItemId = bottom.menu.getItem(kiosk).itemId
        val root = activity.findViewById<View>(R.id.ks_root_container)
        AppStartTest.settle { root.texts().any { it.contains("n°1405") } }

        val texts = root.texts()
        assertTrue(texts.toString(), texts.contains("Dossier Familial") && texts.contains("Dossier Familial Hors-Série"))
        assertTrue(texts.toString(), texts.any { it.contains("n°1405") })
    }

    @Test
    fun aCatalogDeepLinkOpensTheKioskAndAnOddPathFallsBackToIt() {
        for (link in listOf("evdarix+dossierfamilialmagazine://catalog", "evdarix+dossierfamilialmagazine://catalog/title")) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
            val activity = Robolectric.buildActivity(AppActivity::class.java, intent).setup().get()
            AppStartTest.settle { activity.supportFragmentManager.findFragmentById(R.id.ks_root_container) is KSKioskFragment }
            assertTrue(link, activity.supportFragmentManager.findFragmentById(R.id.ks_root_container) is KSKioskFragment)
        }
    }
}
