/*
 * Starts the app activity fresh and waits for the tutorial pager, which has six pages. It then
 * jumps to the last page and taps its sign-in button, and waits until a login fragment is among
 * the activity's fragments.
 */
package com.evdarix.mlks.module.tutorial

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.evdarix.app.AppActivity
import com.evdarix.app.AppStartTest
import com.evdarix.mlks.R
import com.evdarix.mlks.module.login.KSLoginFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The first start shows the tutorial; its last page signs in. */
@RunWith(RobolectricTestRunner::class)
class TutorialsTest {

    @Test
    fun theFirstStartShowsTheTutorialWhoseLastPageSignsIn() {
        val activity = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        // The pager is created asynchronously, so the test waits for it before reading it.
        AppStartTest.settle { activity.findViewById<View>(R.id.viewPager) != null }
        val pager = activity.findViewById<ViewPager2>(R.id.viewPager)
        // welcome, home, library, reader (summary on), articles, sign-in (authentication on)
        assertEquals(6, pager.adapter!!.itemCount)

        // Index 5 is the last of the 6 pages; false skips the scroll animation, so the page is
        // bound without waiting for it.
        pager.setCurrentItem(5, false)
        AppStartTest.settle { activity.findViewById<View>(R.id.signInButton) != null }
        activity.findViewById<View>(R.id.signInButton).performClick()
        // The wait ends at the timeout or on success; the assertion below turns a timeout into a
        // failure.
        AppStartTest.settle { activity.supportFragmentManager.fragments.any { it is KSLoginFragment } }
        assertTrue(activity.supportFragmentManager.fragments.any { it is KSLoginFragment })
    }
}
