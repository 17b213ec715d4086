/*
 * Signs in through the login screen's email and password fields against the backend started for
 * the class. It checks the stored member, the rights, the Piano Analytics user and the screen in
 * the root container, then signs out from the account screen and goes back to the feeds. signIn
 * opens the login screen with goToLogin and submits the form; screens lists the classes of the
 * root container's fragments so screen stacks can be compared as lists. A second test checks that
 * a wrong password shows the authentication error and stores no member.
 */
package com.evdarix.mlks.module.login

import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.app.AppActivity
import com.evdarix.app.AppStartTest
import com.evdarix.lib.mlkc.model.KCMember
import com.evdarix.lib.mlkc.model.KCRight
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.mlks.R
import com.evdarix.mlks.module.account.KSMemberInfoFragment
import com.evdarix.mlks.module.feed.KSFeedPagerFragment
import io.piano.android.analytics.PianoAnalytics
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

/** Signing in through the login screen (V5 password) and out from the account screen. */
@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {

    companion object {
        @BeforeClass @JvmStatic
        fun start() = AppStartTest.startBackend()

        @AfterClass @JvmStatic
        fun stop() = AppStartTest.stopBackend()
    }

    /**
     * Depth-first search for a TextView whose text equals the given string exactly. Returns the
     * first match in child order, or null if none exists.
     */
    private fun android.view.View.withText(text: String): android.view.View? =
        if (this is android.widget.TextView && this.text.toString() == text) this
        else (this as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).withText(text) } }

    /**
     * Sorted, so the comparison does not depend on the order in which Realm returns the rights.
     */
    private fun rights() = Utils.getRealmInstance().where(KCRight::class.java).findAll().map { it.mid }.sorted()

    private fun signIn(activity: AppActivity, login: String, password: String) {
        activity.goToLogin(false)
        AppStartTest.settle { activity.findViewById<EditText>(R.id.login_mail_email_edit_text) != null }
        activity.findViewById<EditText>(R.id.login_mail_email_edit_text).setText(login)
        activity.findViewById<EditText>(R.id.login_mail_password_edit_text).setText(password)
        activity.findViewById<Button>(R.id.login_mail_submit_button).performClick()
    }

    /**
     * Compared as a list, so each assertion expects exactly one screen in the root container.
     */
    private fun screens(activity: AppActivity) =
        activity.supportFragmentManager.fragments.filter { it.id == R.id.ks_root_container }.map { it::class.java }

    @Test
    fun signsInThenOutFromTheAccountScreen() {
        val activity = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        // Taps the skip button once it appears, before opening the login screen.
        AppStartTest.settle { activity.findViewById<android.view.View>(R.id.skipButton) != null }
        activity.findViewById<android.view.View>(R.id.skipButton).performClick()
        signIn(activity, "claire.martin@example.org", "Abonnee-2026")
        AppStartTest.settle { activity.supportFragmentManager.fragments.any { it is KSMemberInfoFragment } }

        assertEquals("mbr-1001", KCMember.getMainAuthenticatedMember()?.mid)
        // The member's two rights, in sorted order.
        assertEquals(listOf("right-5001", "right-5003"), rights())
        // The account screen takes the login screen's place, under its own title; Piano knows the member.
        assertEquals(listOf(KSMemberInfoFragment::class.java), screens(activity))
        assertEquals(activity.getString(R.string.ks_account_title), activity.title)
        // Piano Analytics must carry the member's user id after sign-in.
        assertEquals("P-1001", PianoAnalytics.getInstance().userStorage.currentUser?.id)

        val account = activity.supportFragmentManager.fragments.first { it is KSMemberInfoFragment }
        account.requireView().withText(activity.getString(R.string.ks_account_member_form_logout_button_text))!!.performClick()
        // Waits for both the cleared member and the login screen, since sign-out does both after
        // the tap returns.
        AppStartTest.settle { KCMember.getMainAuthenticatedMember() == null && activity.supportFragmentManager.fragments.any { it is KSLoginFragment } }
        assertNull(KCMember.getMainAuthenticatedMember())
        assertEquals(listOf<String>(), rights())
        assertEquals(listOf(KSLoginFragment::class.java), screens(activity))
        assertEquals(activity.getString(R.string.ks_login_title), activity.title)

        // Back returns to the feeds below, under their title.
        activity.onBackPressedDispatcher.onBackPressed()
        AppStartTest.settle { screens(activity) == listOf(KSFeedPagerFragment::class.java) }
        assertEquals(listOf(KSFeedPagerFragment::class.java), screens(activity))
        assertEquals(activity.getString(R.string.ks_news_title), activity.title)
    }

    @Test
    fun aWrongPasswordShowsTheError() {
        val activity = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        signIn(activity, "claire.martin@example.org", "wrong")
        // Waits for any alert dialog; the latest one must carry the authentication error text.
        AppStartTest.settle { ShadowAlertDialog.getLatestAlertDialog() != null }

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.ks_core_popup_fail_authentication_text),
                org.robolectric.Shadows.shadowOf(dialog).message.toString())
        assertNull(KCMember.getMainAuthenticatedMember())
        // A failed sign-in leaves the user on the login screen.
        assertTrue(activity.supportFragmentManager.fragments.any { it is KSLoginFragment })
    }
}
