/*
 * Hosts HtmlFragment in a bare FragmentActivity with an HTMLBox whose zip path does not exist,
 * then waits for the fragment to give up. The fragment must show its error view, hide its progress
 * view and never load a url into the WebView.
 */
package evdarix.onereader

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.evdarix.onereader.R
import com.evdarix.onereader.data.product.BoxFrame
import com.evdarix.onereader.data.product.HTMLBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HtmlFragmentTest {

    @Test
    fun anHtmlBoxWhoseArchiveCannotBeReadShowsTheErrorInsteadOfAPage() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // A generated id lets the fragment be added into this container.
        val container = FrameLayout(activity).apply { id = View.generateViewId() }
        activity.setContentView(container)
        // The archive path lies under /missing so it cannot be read; "index.html" is the entry
        // page inside it.
        val box = HTMLBox(BoxFrame(0f, 0f, 1f, 1f), null, "/missing/release/html/saisons.zip", "index.html")
        activity.supportFragmentManager.beginTransaction().add(container.id, HtmlFragment.newInstance(box)).commitNow()

        val error = container.findViewById<View>(R.id.webError)
        val end = System.currentTimeMillis() + 10_000
        // The failure arrives asynchronously, so the loop advances the looper and sleeps until the
        // error view is visible or 10 s pass.
        while (error.visibility != View.VISIBLE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals(View.GONE, container.findViewById<View>(R.id.webProgress).visibility)
        // A null last loaded url means loadUrl was never called on the WebView.
        assertNull(shadowOf(container.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }
}
