/*
 * Drives the consent screen of a freshly built AppActivity under Robolectric and checks that the
 * switches reach both the preferences and the tracking manager's services. An anonymous
 * KCTrackingService added to the application's trackingManager records every onConsentsChanged
 * call in arrival order. The tests then compare what the trackers heard with what getSync reads
 * back. The other two tests open the exempted-cookies detail from the consent screen: one checks
 * its switch label against a rejection stored beforehand, the other checks that the detail is
 * rebuilt after the activity is recreated.
 */
package com.evdarix.mlks.module.gdpr

import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import com.evdarix.app.AppActivity
import com.evdarix.app.AppStartTest
import com.evdarix.lib.mlkc.dependencies.managers.PreferencesManager.KEY
import com.evdarix.lib.mlkc.dependencies.managers.tracking.KCTrackingService
import com.evdarix.lib.mlkc.model.consents.ConsentsType
import com.evdarix.mlks.R
import com.evdarix.mlks.config.menu.KSMenuTypeItem
import com.evdarix.mlks.core.KSApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The consent screen stores the switches and the application passes them on to the trackers. */
@RunWith(RobolectricTestRunner::class)
class GDPRSettingTest {

    @Test
    fun consentsReachThePreferencesAndTheTrackers() {
        val activity = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        val dependencies = (activity.application as KSApplication).dependencies
        // Kept in arrival order. The exact-list assertion below holds only if one switch tap and a
        // save broadcast a single change, and the accept-all check reads the last entry.
        val seen = mutableListOf<Pair<ConsentsType, Boolean>>()
        dependencies.trackingManager.addService(object : KCTrackingService() {
            override fun onConsentsChanged(consentType: ConsentsType, newState: Boolean) {
                seen.add(consentType to newState)
            }
        })

        // Through the drawer's consent item, as the menu routes it.
        activity.onDisplayMenuAsked(KSMenuTypeItem.CONSENT)
        // The consent screen is shown after the menu call returns, so the switch is waited for
        // before findViewById is used on it.
        AppStartTest.settle { activity.findViewById<View>(R.id.gdpr_analytics_switch) != null }
        // No crash reporter in this app: its section is hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.gdpr_crash_group).visibility)
        // Only analytics is toggled before saving, and ads is left as it was, which is what the
        // ADS_ENABLED check below expects.
        activity.findViewById<View>(R.id.gdpr_analytics_switch).performClick()
        activity.findViewById<View>(R.id.save_button).performClick()
        // The trackers may hear about the save after the click returns, so the test waits for the
        // first recorded change.
        AppStartTest.settle { seen.isNotEmpty() }

        // The second argument of getSync is the default for an absent key. The true expected for
        // analytics therefore shows a real write, while false for ads would also hold if ads was
        // never written.
        assertTrue(dependencies.preferencesManager.getSync(KEY.ANALYTICS_ENABLED, false))
        assertFalse(dependencies.preferencesManager.getSync(KEY.ADS_ENABLED, false))
        assertEquals(listOf(ConsentsType.ANALYTICS to true), seen)

        // Reopens the consent screen through the activity rather than the menu, this time to use
        // the accept-all button.
        activity.goToConsent(false)
        AppStartTest.settle { activity.findViewById<View>(R.id.accept_all_button) != null }
        activity.findViewById<View>(R.id.accept_all_button).performClick()
        // More than one entry proves only that accept-all broadcast something more. The last entry
        // must be crash report set to true, even though the crash section is hidden on this
        // screen.
        AppStartTest.settle { seen.size > 1 }
        assertTrue(dependencies.preferencesManager.getSync(KEY.ADS_ENABLED, false))
        assertEquals(ConsentsType.CRASH_REPORT to true, seen.last())
    }

    @Test
    fun aStoredRejectionOfExemptedCookiesShowsTheRejectedLabel() {
        val activity = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        (activity.application as KSApplication).dependencies.preferencesManager.set(KEY.EXEMPTED_COOKIES_ENABLED, false)
        activity.onDisplayMenuAsked(KSMenuTypeItem.CONSENT)
        AppStartTest.settle { activity.findViewById<View>(R.id.gdpr_exempt_learn_more) != null }
        activity.findViewById<View>(R.id.gdpr_exempt_learn_more).performClick()
        AppStartTest.settle { activity.findViewById<View>(R.id.cookies_exempt_functioning_switch) != null }
        val switch = activity.findViewById<CompoundButton>(R.id.cookies_exempt_functioning_switch)
        assertFalse(switch.isChecked)
        // The switch's own text must be the rejected label, not only its checked state.
        assertEquals(activity.getString(R.string.gdpr_rejected_text), switch.text.toString())
    }

    @Test
    fun theExemptedCookiesScreenIsRebuiltWhenTheActivityIsRecreated() {
        val controller = Robolectric.buildActivity(AppActivity::class.java).setup()
        controller.get().onDisplayMenuAsked(KSMenuTypeItem.CONSENT)
        AppStartTest.settle { controller.get().findViewById<View>(R.id.gdpr_exempt_learn_more) != null }
        controller.get().findViewById<View>(R.id.gdpr_exempt_learn_more).performClick()
        AppStartTest.settle { controller.get().findViewById<View>(R.id.cookies_exempt_functioning_description) != null }
        // Rebuilt (rotation, process restore) without the presenter the consent screen handed over.
        controller.recreate()
        AppStartTest.settle { controller.get().findViewById<View>(R.id.cookies_exempt_functioning_description) != null }
        val description = controller.get().findViewById<TextView>(R.id.cookies_exempt_functioning_description)
        // The shown text is the failure message, so a mismatch prints what was actually rendered.
        assertTrue(description.text.toString(), description.text.contains("Piano Analytics"))
    }
}
