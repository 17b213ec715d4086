/*
 * Exercises analytics at app start under Robolectric. The first test adds a recording tracking
 * service to the application's tracking manager before the activity is built, so each KSEvent sent
 * during setup is captured by its event kind. The second test starts from EXEMPT privacy mode,
 * walks through the consent screen, and waits for Piano's privacy storage to switch to OPTIN.
 */
package com.evdarix.app.tracker

import android.view.View
import com.evdarix.app.AppActivity
import com.evdarix.app.AppStartTest
import com.evdarix.lib.mlkc.dependencies.managers.tracking.KCTrackingService
import com.evdarix.mlks.R
import com.evdarix.mlks.core.KSApplication
import com.evdarix.mlks.core.events.KSEvent
import io.piano.android.analytics.PianoAnalytics
import io.piano.android.analytics.model.PrivacyMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The trackers hear the start's home page, and Piano follows the consents saved later. */
@RunWith(RobolectricTestRunner::class)
class PianoTrackingTest {

    @Test
    fun theHomePageViewReachesTheTrackersAtStart() {
        val seen = mutableListOf<KSEvent.Event>()
        (RuntimeEnvironment.getApplication() as KSApplication).dependencies.trackingManager.addService(
            object : KCTrackingService() {
                // Objects sent to trackers that are not KSEvent instances are ignored.
                override fun onTrackEvent(event: Any) { (event as? KSEvent)?.let { seen.add(it.event) } }
            })
        Robolectric.buildActivity(AppActivity::class.java).setup()

        // The recorded list is the failure message, so a miss shows which events did arrive.
        assertTrue(seen.toString(), KSEvent.Event.RSS in seen && KSEvent.Event.APP_START in seen)
    }

    @Test
    fun acceptingAnalyticsSetsPianoToOptin() {
        val activity = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        val privacy = PianoAnalytics.getInstance().privacyModesStorage
        assertEquals(PrivacyMode.EXEMPT, privacy.currentMode)
        // The preference listener lives as long as the tracker keeps its subscription.
        repeat(3) { System.gc(); Thread.sleep(50) }

        activity.goToConsent(false)
        // The consent screen is reached through the activity, and its views are not looked up
        // until settle has seen the analytics switch.
        AppStartTest.settle { activity.findViewById<View>(R.id.gdpr_analytics_switch) != null }
        activity.findViewById<View>(R.id.gdpr_analytics_switch).performClick()
        activity.findViewById<View>(R.id.save_button).performClick()
        // One click on the switch, then one on save; settle is given the OPTIN condition so the
        // assertion runs once that change has had time to happen.
        AppStartTest.settle { privacy.currentMode == PrivacyMode.OPTIN }
        assertEquals(PrivacyMode.OPTIN, privacy.currentMode)
    }
}
