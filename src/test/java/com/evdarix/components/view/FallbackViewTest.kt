/*
 * Checks the fallback view's states by reading the child views of its binding directly. Message,
 * loading and cancel-button calls are made in turn, and each visibility or text change is asserted
 * right after the call that causes it.
 */
package com.evdarix.components.view

import android.view.ContextThemeWrapper
import android.view.View
import org.robolectric.RuntimeEnvironment
import com.evdarix.components.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FallbackViewTest {
    /**
     * The view is a field, so JUnit's new instance per test method gives each test a fresh view
     * and no state carries over between tests. It is built with the app theme wrapped around the
     * application context.
     */
    private val view = FallbackView(
        ContextThemeWrapper(
            RuntimeEnvironment.getApplication(),
            com.evdarix.standalone.app.dossierfamilialmagazine.R.style.AppTheme
        )
    )

    @Test
    fun showsTheMessageThenTheLoadingState() {
        // The layout's six views, once each
        assertEquals(6, view.childCount)
        // With both title and description set, the description is shown while the image and
        // progress bar stay hidden.
        view.showMessage(titleResId = R.string.default_loading, descriptionResId = R.string.default_cancel)
        assertEquals("Chargement…", view.binding.fallbackViewTitle.text.toString())
        assertEquals(View.VISIBLE, view.binding.fallbackViewDescription.visibility)
        assertEquals(View.GONE, view.binding.fallbackViewImage.visibility)
        assertEquals(View.GONE, view.binding.fallbackViewProgressBar.visibility)

        // Loading hides the whole message group rather than each text view.
        view.showLoading()
        assertEquals(View.VISIBLE, view.binding.fallbackViewProgressBar.visibility)
        assertEquals(View.GONE, view.binding.fallbackViewMessageGroup.visibility)

        // Calling again without a description hides it and also clears the text set by the first
        // call, so that stale text does not linger.
        view.showMessage(titleResId = R.string.default_loading)
        assertEquals(View.GONE, view.binding.fallbackViewDescription.visibility)
        assertEquals("", view.binding.fallbackViewDescription.text.toString())
    }

    @Test
    fun theCancelButtonCallsBackUntilItIsRemoved() {
        var clicks = 0
        view.showCancelButton { clicks++ }
        assertEquals(View.VISIBLE, view.binding.fallbackViewCancelButton.visibility)
        // performClick returns true only when a click listener is attached, so this also checks
        // that one was set.
        assertTrue(view.binding.fallbackViewCancelButton.performClick())
        assertEquals(1, clicks)

        // Passing null hides the button, and the click that follows must not reach the old
        // callback, so the count stays at 1.
        view.showCancelButton(null)
        assertEquals(View.GONE, view.binding.fallbackViewCancelButton.visibility)
        view.binding.fallbackViewCancelButton.performClick()
        assertEquals(1, clicks)
    }
}
