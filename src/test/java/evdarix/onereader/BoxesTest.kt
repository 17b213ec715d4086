/*
 * Boots the app's root activity against a backend shared by the class, opens the release under
 * stubs/server/data through ReaderManager, then builds OneReaderActivity from the intent that call
 * started. A tap is simulated by mapping a box's frame, given as fractions of the page, onto the
 * drawn rect of the page's PdfZoomView. After each tap the test checks the next started intent,
 * the fragment on top of the reader container, or the scroll position. The KSEvents stream is
 * observed from before the reader opens, so every READER_OPEN_* event is recorded. Sending
 * APP_STOP then makes the stats reach the server, where the hits are matched by tag. The steps
 * depend on order: back() pops each opened fragment before the next tap.
 */
package evdarix.onereader

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.app.AppActivity
import com.evdarix.app.AppStartTest
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCIssueRelease
import com.evdarix.mlks.core.events.KSEvent
import com.evdarix.mlks.reader.ReaderManager
import com.evdarix.onereader.R
import com.evdarix.onereader.data.product.Box
import com.evdarix.onereader.data.product.BoxType
import com.evdarix.onereader.feature.OneReaderActivity
import com.evdarix.onereader.feature.article.ArticleFragment2
import com.evdarix.onereader.feature.image.SlideShowActivity
import com.evdarix.onereader.feature.zoom.PdfZoomView
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import server.hits
import java.io.File
import java.time.Duration

/** A tap on each kind of box of the sample release, in the reader opened as the app opens it. */
@RunWith(RobolectricTestRunner::class)
class BoxesTest {
    companion object {
        /**
         * The backend is started once before any test of the class and stopped after all of them,
         * through AppStartTest.
         */
        @BeforeClass @JvmStatic
        fun startBackend() = AppStartTest.startBackend()

        @AfterClass @JvmStatic
        fun stopBackend() = AppStartTest.stopBackend()
    }

    /**
     * Set inside the test once the reader activity is built; the helpers below read it, so they
     * can only be called after that.
     */
    private lateinit var reader: OneReaderActivity

    /**
     * Each round advances the main looper by 200 ms and sleeps 20 ms of real time so background
     * threads can progress. It repeats until the condition holds or 30 s pass; with the default
     * condition it runs one round. A timeout is not reported here, and the following assertions
     * catch it.
     */
    private fun settle(until: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + 30_000
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(20)
        } while (!until() && System.currentTimeMillis() < end)
    }

    private fun boxes(page: Int): List<Box> {
        var boxes: List<Box> = emptyList()
        // The assertions rely on getBoxes answering before it returns; null entries are dropped.
        reader.readerSession!!.productRepository.getBoxes(page, { list, _ -> boxes = list.filterNotNull() }, { throw it })
        return boxes
    }

    /** Taps the middle of the page's box of that type, as the page is drawn now. */
    private fun tap(page: Int, type: BoxType) {
        val pages = reader.findViewById<RecyclerView>(R.id.pagesRecyclerView)
        // Adapter positions are 0-based, so page 1 is position 0. The wait lasts until that page
        // is bound and its zoom view has a display rect to map the tap onto.
        settle { pages.findViewHolderForAdapterPosition(page - 1)?.itemView?.findViewById<PdfZoomView>(R.id.pageImage)?.displayRect != null }
        val zoomView = pages.findViewHolderForAdapterPosition(page - 1)!!.itemView.findViewById<PdfZoomView>(R.id.pageImage)
        val frame = boxes(page).first { it.type == type }.frame
        val rect = zoomView.displayRect!!
        // The frame is in fractions of the page. For example, x 0.1 and width 0.2 give a centre at
        // 0.2, which becomes rect.left + 0.2 × rect.width() in view pixels; y is mapped the same
        // way.
        zoomView.onTap(rect.left + (frame.x + frame.width / 2) * rect.width(), rect.top + (frame.y + frame.height / 2) * rect.height())
        settle()
    }

    /**
     * The fragment currently shown in the reader's container; boxes that open a panel replace it,
     * and back() restores it.
     */
    private fun top(): Fragment? = reader.supportFragmentManager.findFragmentById(R.id.oneReaderContainer)

    private fun back() {
        reader.supportFragmentManager.popBackStack()
        settle()
    }

    /**
     * Robolectric hands out each started intent once, so this gives null when nothing was started
     * since the last call.
     */
    private fun started(): Intent? = shadowOf(reader).nextStartedActivity

    @Test
    fun eachKindOfBoxOpensWhatItShouldAndReachesTheStats() {
        val root = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        settle()
        val events = root.ksApplication.mKSEvents
        // Subscribed before the reader opens, so events sent while it opens are recorded too.
        val seen = events.test()
        val issue = KCIssue().apply { setMid("issue-df-1405") }
        val release = KCIssueRelease().apply {
            parentIssue = issue
            contentPath = File("stubs/server/data/release").absolutePath
        }
        // Stored reader page preferences are cleared so a page kept from another run does not
        // change where the reader opens.
        root.getSharedPreferences("prefs_reader_pages", Context.MODE_PRIVATE).edit().clear().commit()
        ReaderManager.openReader(root.appConfiguration, root, issue, release, events)
        // openReader starts the reader by intent; the test takes that intent and builds
        // OneReaderActivity from it.
        val intent = shadowOf(root).nextStartedActivity
        reader = Robolectric.buildActivity(OneReaderActivity::class.java, intent).setup().get()
        // The cover's shared-element transition is the host's: it ends here
        reader.window.sharedElementEnterTransition.let {
            ReflectionHelpers.callInstanceMethod<Any>(it, "start")
            ReflectionHelpers.callInstanceMethod<Any>(it, "end")
        }

        // Page 1: external link -> browser, mail -> mail app, internal link -> page 3
        tap(1, BoxType.LINK)
        started()!!.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals(Uri.parse("https://example.com/dossier-familial"), it.data)
        }
        tap(1, BoxType.MAIL_LINK)
        started()!!.let {
            assertEquals(Intent.ACTION_SENDTO, it.action)
            assertEquals(Uri.parse("mailto:"), it.data)
            assertArrayEquals(arrayOf("courrier@example.com"), it.getStringArrayExtra(Intent.EXTRA_EMAIL))
            assertArrayEquals(arrayOf("redaction@example.com"), it.getStringArrayExtra(Intent.EXTRA_CC))
            assertArrayEquals(arrayOf("archives@example.com"), it.getStringArrayExtra(Intent.EXTRA_BCC))
            assertEquals("Courrier des lecteurs", it.getStringExtra(Intent.EXTRA_SUBJECT))
            assertEquals("Bonjour la rédaction", it.getStringExtra(Intent.EXTRA_TEXT))
        }
        tap(1, BoxType.INTERNAL_LINK)
        // The internal link leads to page 3, which is adapter position 2 once it is the first
        // fully visible item.
        settle { (reader.findViewById<RecyclerView>(R.id.pagesRecyclerView).layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition() == 2 }

        // Page 3: slideshow -> SlideShowActivity, HTML -> the zip's index in HtmlFragment, icon -> nothing,
        // article -> the articles reader
        tap(3, BoxType.SLIDESHOW)
        started()!!.let {
            assertEquals(SlideShowActivity::class.java.name, it.component?.className)
            assertEquals("3 recettes d'automne", it.getStringExtra("titleKey"))
        }
        tap(3, BoxType.HTML)
        // The cast fails the test if the HTML box opened anything other than HtmlFragment.
        val html = top() as HtmlFragment
        val htmlView = html.requireView().findViewById<WebView>(R.id.webView)
        settle { shadowOf(htmlView).lastLoadedUrl != null }
        // The failure message is the loaded url; it must point at index.html inside a folder named
        // "saisons-" followed by word characters.
        assertTrue(shadowOf(htmlView).lastLoadedUrl, Regex(".*/html/saisons-\\w+/index.html").matches(shadowOf(htmlView).lastLoadedUrl))
        back()
        tap(3, BoxType.ICON)
        // The icon box starts nothing and leaves the page fragment on top.
        assertNull(started())
        assertTrue(top() is ReaderPageFragment)
        tap(3, BoxType.ARTICLE)
        assertTrue(top().toString(), top() is ArticleFragment2)
        // The last READER_OPEN_ARTICLE event carries the opened article as a map under "article".
        val opened = seen.values().last { it.event == KSEvent.Event.READER_OPEN_ARTICLE }.infos["article"] as Map<*, *>
        assertEquals("Recettes d'automne", opened["title"])
        back()

        // Page 2: video -> full-screen web view, audio -> web view panel
        (reader.supportFragmentManager.findFragmentByTag(ReaderPageFragment::class.java.name) as ReaderPageFragment).goToPage(2)
        settle()
        tap(2, BoxType.VIDEO)
        val video = top() as WebViewFragment
        assertTrue(shadowOf(video.requireView().findViewById<WebView>(R.id.webView)).lastLoadedUrl.endsWith("/media/video.mp4"))
        // The video panel fills the height, while the audio panel below takes the
        // or_web_view_panel_height dimension.
        assertEquals(android.view.ViewGroup.LayoutParams.MATCH_PARENT, video.requireView().findViewById<View>(R.id.webContainer).layoutParams.height)
        back()
        tap(2, BoxType.AUDIO)
        val audio = top() as WebViewFragment
        assertTrue(shadowOf(audio.requireView().findViewById<WebView>(R.id.webView)).lastLoadedUrl.endsWith("/media/audio.m4a"))
        assertEquals(reader.resources.getDimensionPixelSize(R.dimen.or_web_view_panel_height), audio.requireView().findViewById<View>(R.id.webContainer).layoutParams.height)
        back()

        // The opened link, slideshow, HTML and video are reported, and the stats go to add_hits
        val reported = seen.values().map { it.event }
        listOf(KSEvent.Event.READER_OPEN_LINK, KSEvent.Event.READER_OPEN_SLIDESHOW, KSEvent.Event.READER_OPEN_HTML5, KSEvent.Event.READER_OPEN_VIDEO)
            .forEach { assertTrue("$it in $reported", it in reported) }
        // APP_STOP makes the collected stats go to the server. The wait polls for up to 10 s until
        // the video hit, the last one opened, is there.
        events.onNext(KSEvent(KSEvent.Event.APP_STOP, HashMap()))
        val end = System.currentTimeMillis() + 10_000
        while (AppStartTest.server.hits.none { it.get("tag1").asString == "READER_OPEN_VIDEO" } && System.currentTimeMillis() < end) Thread.sleep(50)
        // Only hits whose tag2 is this issue's mid are kept, mapped from tag1 (the event) to tag3
        // (its value); associate keeps the last hit when an event appears more than once.
        val hits = AppStartTest.server.hits.filter { it.get("tag2")?.asString == "issue-df-1405" }.associate { it.get("tag1").asString to it.get("tag3")?.asString }
        assertEquals("https://example.com/dossier-familial", hits["READER_OPEN_LINK"])
        assertEquals("3 recettes d'automne", hits["READER_OPEN_SLIDESHOW"])
        assertTrue(hits["READER_OPEN_VIDEO"]!!.endsWith("/media/video.mp4"))
        assertEquals("saisons.zip", hits["READER_OPEN_HTML5"])
    }
}
