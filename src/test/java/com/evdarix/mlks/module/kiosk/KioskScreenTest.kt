package com.evdarix.mlks.module.kiosk

import android.content.Intent
import android.net.Uri
import com.evdarix.app.AppActivity
import com.evdarix.app.AppStartTest
import com.evdarix.mlks.R
import org.junit.AfterClass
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
        for (link in listOf("evdarix+dossierfamilialmagazine://catalog", "evdarix+dossierfamilialmagazine://catalog/title")) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
            val activity = Robolectric.buildActivity(AppActivity::class.java, intent).setup().get()
            AppStartTest.settle { activity.supportFragmentManager.findFragmentById(R.id.ks_root_container) is KSKioskFragment }
            assertTrue(link, activity.supportFragmentManager.findFragmentById(R.id.ks_root_container) is KSKioskFragment)
        }
    }
}
