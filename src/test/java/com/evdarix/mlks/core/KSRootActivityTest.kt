/*
 * Drives AppActivity through Robolectric to check what the root screens leave on screen or
 * subscribed. Two tests wait with AppStartTest.settle for the first start's skip button, tap it,
 * then wait for the feeds' consent banner before asserting. One test destroys the activity and
 * checks the application's event source has no observers left. The last starts the activity from a
 * web-view deep link that has no path.
 */
package com.evdarix.mlks.core

import android.content.Intent
import android.net.Uri
import android.view.View
import com.evdarix.app.AppActivity
import com.evdarix.app.AppStartTest
import com.evdarix.mlks.R
import com.evdarix.mlks.module.base.KSWebViewDialogFragment
import com.evdarix.mlks.module.feed.KSFeedPagerFragment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The root activity's screens leave nothing behind: the consent banner, the event observers. */
@RunWith(RobolectricTestRunner::class)
class KSRootActivityTest {

    @Test
    fun theConsentBannerLeavesWithTheFeeds() {
        val activity = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        // The first start shows the tutorial in the feeds' place: the banner went with them.
        AppStartTest.settle { activity.findViewById<View>(R.id.skipButton) != null }
        // While the tutorial holds the root, the banner button must not be in the view tree at
        // all.
        assertNull(activity.findViewById<View>(R.id.ks_gdpr_banner_button))
        activity.findViewById<View>(R.id.skipButton).performClick()
        AppStartTest.settle { activity.findViewById<View>(R.id.ks_gdpr_banner_button) != null }
        assertNotNull(activity.findViewById<View>(R.id.ks_gdpr_banner_button))
    }

    @Test
    fun theFeedsComeBackWhenTheActivityIsRecreated() {
        val controller = Robolectric.buildActivity(AppActivity::class.java).setup()
        AppStartTest.settle { controller.get().findViewById<View>(R.id.skipButton) != null }
        controller.get().findViewById<View>(R.id.skipButton).performClick()
        AppStartTest.settle { controller.get().findViewById<View>(R.id.ks_gdpr_banner_button) != null }
        // As after a rotation: the feeds' pager is restored by the activity's onCreate.
        controller.recreate()
        AppStartTest.settle { controller.get().supportFragmentManager.findFragmentById(R.id.ks_root_container) is KSFeedPagerFragment }
        assertTrue(controller.get().supportFragmentManager.findFragmentById(R.id.ks_root_container) is KSFeedPagerFragment)
    }

    @Test
    fun aDestroyedRootActivityStopsObservingTheEvents() {
        val controller = Robolectric.buildActivity(AppActivity::class.java).setup()
        val application = controller.get().application as KSApplication
        // pause, stop and destroy follow the lifecycle order; hasObservers then being false means
        // no observer remains on the application's mKSEvents once the activity is gone.
        controller.pause().stop().destroy()
        assertFalse(application.mKSEvents.hasObservers())
    }

    @Test
    fun aWebViewDeepLinkWithoutAPathLeavesTheStartScreen() {
        // The deep link names the web-view host but carries no path, so there is no page to show;
        // the activity must go on to the start screen without adding the web view dialog.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("evdarix+dossierfamilialmagazine://web-view"))
        val activity = Robolectric.buildActivity(AppActivity::class.java, intent).setup().get()
        AppStartTest.settle { activity.findViewById<View>(R.id.skipButton) != null }
        assertNotNull(activity.findViewById<View>(R.id.skipButton))
        assertFalse(activity.supportFragmentManager.fragments.any { it is KSWebViewDialogFragment })
    }
}
