/*
 * Opens the About screen through AppActivity's menu callback and checks its body text and its
 * contact button against the app configuration. Views are found with a recursive search by exact
 * text, so the test does not depend on the layout's view ids.
 */
package com.evdarix.mlks.module.about

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evdarix.app.AppActivity
import com.evdarix.app.AppStartTest
import com.evdarix.mlks.R
import com.evdarix.mlks.config.menu.KSMenuTypeItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The drawer's About item shows the configured text, and its contact button mails the receiver. */
@RunWith(RobolectricTestRunner::class)
class KSAboutFragmentTest {

    /**
     * Depth-first: returns this view when it is a TextView whose text equals the argument,
     * otherwise the first match among a ViewGroup's children in order, or null for any other leaf.
     */
    private fun View.withText(text: String): View? =
        if (this is TextView && this.text.toString() == text) this
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).withText(text) } }

    @Test
    fun theAboutItemShowsTheTextAndMailsTheReceiver() {
        val activity = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        val configuration = activity.appConfiguration
        activity.onDisplayMenuAsked(KSMenuTypeItem.ABOUT)
        // Waits until the fragment manager holds the About fragment before its view is read.
        AppStartTest.settle { activity.supportFragmentManager.fragments.any { it is KSAboutFragment } }

        val about = activity.supportFragmentManager.fragments.filterIsInstance<KSAboutFragment>().single().requireView()
        assertNotNull(about.withText(configuration.aboutText(activity)))
        assertEquals(activity.getString(R.string.home_menu_about), activity.title)

        about.withText(activity.getString(R.string.ks_login_support_mail_button))!!.performClick()
        // nextStartedActivity returns the intent the click started; its mailto URI must carry
        // exactly the configured receiver.
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:" + configuration.aboutContactSupportReceiver(), mail.dataString)
    }
}
