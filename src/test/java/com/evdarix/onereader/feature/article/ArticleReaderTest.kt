package com.evdarix.onereader.feature.article

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.onereader.R
import com.evdarix.onereader.data.article.IArticle
import com.evdarix.onereader.data.article.TextToPlayState
import com.evdarix.onereader.data.session.ReaderListener
import com.evdarix.onereader.data.session.ReaderSettings
import com.evdarix.onereader.feature.OneReaderActivity
import com.evdarix.onereader.feature.base.view.OrTextView
import com.evdarix.onereader.feature.tts.TTSForegroundService
import com.evdarix.onereader.feature.zoom.PdfZoomView
import com.evdarix.reader.XmlPdfReaderDataSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

/**
 * The articles reader on the sample release: an article box of a page opens its article, a swipe
 * shows the next one, the personalize buttons change the display, text to speech reads it.
 */
@RunWith(RobolectricTestRunner::class)
class ArticleReaderTest {

    private val app = RuntimeEnvironment.getApplication()

    /** The host lets articles open, shows no advert or tutorial before the pages, and notes what it is told. */
    private val events = mutableListOf<String>()
    private val listener = object : ReaderListener {
        override fun canOpenAdvert() = false
        override fun canOpenTutorials() = false
        override fun onArticleChange(article: IArticle) {
            events += "change ${article.title}"
        }
        override fun onTextToPlayStateChanged(article: IArticle, state: TextToPlayState) {
            events += "$state ${article.title}"
        }
    }

    private fun awaitMain(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        assertTrue("condition not met in time", condition())
    }

    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    private fun shownTexts(view: View, id: Int) =
        view.all().filter { it.id == id && it.isShown }.map { (it as TextView).text.toString() }

    /** Opens the sample release on page 2 and taps its first article box. */
    private fun openArticleFromBox(settings: ReaderSettings = ReaderSettings(currentPageNumber = 2)): Pair<OneReaderActivity, ArticleFragment2> {
        val release = File("stubs/server/data/release").absoluteFile
        val source = XmlPdfReaderDataSource(settings)
        source.init(app, release.path)
        // As the host does, the cover (its thumbnail here) opens the reader
        val intent = OneReaderActivity.newIntent(
            app, settings, source, listener,
            sharedElementImageUrl = File(release, "product/thumbnails/page1.jpg").toURI().toString(), sharedElementRatio = 0.75f
        )
        val reader = Robolectric.buildActivity(OneReaderActivity::class.java, intent).setup().visible().get()
        // The cover's shared-element transition is the host's: it ends here
        reader.window.sharedElementEnterTransition?.let {
            ReflectionHelpers.callInstanceMethod<Any>(it, "start")
            ReflectionHelpers.callInstanceMethod<Any>(it, "end")
        }
        lateinit var page: PdfZoomView
        awaitMain {
            reader.window.decorView.all().filterIsInstance<PdfZoomView>()
                .firstOrNull { it.isShown && it.displayRect != null && it.drawable != null }?.also { page = it } != null
        }
        // The box covers 6-94 % of the width and 4-16 % of the height of page 2
        val rect = page.displayRect!!
        tap(page, rect.left + rect.width() * 0.5f, rect.top + rect.height() * 0.1f)
        awaitMain { reader.supportFragmentManager.fragments.any { it is ArticleFragment2 && it.isResumed } }
        return reader to reader.supportFragmentManager.fragments.filterIsInstance<ArticleFragment2>().single()
    }

    private fun tap(view: View, x: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    /** The article page that fills the screen, once its header is bound. */
    private fun currentPage(fragment: ArticleFragment2): View {
        val pages = fragment.requireView().findViewById<RecyclerView>(R.id.articlesRecycler)
        var page: View? = null
        awaitMain {
            page = (pages.layoutManager as LinearLayoutManager).run { findViewByPosition(findFirstCompletelyVisibleItemPosition()) }
            page?.let { shownTexts(it, R.id.article_title).isNotEmpty() } == true
        }
        return page!!
    }

    @Test
    fun anArticleBoxOpensItsArticleWithItsHeaderAndText() {
        val (_, fragment) = openArticleFromBox()
        val page = currentPage(fragment)

        assertEquals(listOf("Budget de la rentrée"), shownTexts(page, R.id.article_title))
        assertEquals(listOf("Nos conseils pour dépenser moins"), shownTexts(page, R.id.article_subtitle))
        assertEquals(listOf("Claire Martin"), shownTexts(page, R.id.article_author))
        assertEquals(listOf("Argent"), shownTexts(page, R.id.article_rubric_text_view))
        assertEquals(listOf("Les fournitures scolaires © Dossier Familial"), shownTexts(page, R.id.imageCaption))
        assertEquals("La rentrée pèse sur le budget des familles.", shownTexts(page, R.id.article_native_text).first())
    }

    /** A drag from the right edge to the left one, as a finger swipes. */
    private fun swipeLeft(view: View) {
        val y = view.height / 2f
        val start = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, view.width * 0.9f, y, 0))
        (1..10).forEach { step ->
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 10L, MotionEvent.ACTION_MOVE, view.width * (0.9f - step * 0.08f), y, 0))
        }
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 110, MotionEvent.ACTION_UP, view.width * 0.1f, y, 0))
    }

    @Test
    fun aSwipeShowsTheNextArticle() {
        val (_, fragment) = openArticleFromBox()
        currentPage(fragment)
        swipeLeft(fragment.requireView().findViewById(R.id.articlesRecycler))

        awaitMain { shownTexts(currentPage(fragment), R.id.article_title) == listOf("Impôts : le calendrier") }
        assertEquals("Impôts : le calendrier", fragment.presenter?.currentArticle?.title)
        assertEquals("change Impôts : le calendrier", events.last())
    }

    @Test
    fun darkModeAndALargerTextApplyAndAreKept() {
        val (_, fragment) = openArticleFromBox()
        val firstText = { currentPage(fragment).all().filterIsInstance<OrTextView>().first { it.id == R.id.article_native_text } }
        val normalSize = firstText().textSize
        assertEquals(app.getColor(R.color.or_article_text_light), firstText().currentTextColor)

        val buttons = fragment.personalizeBinding!!
        buttons.displayDarkButton.performClick()
        buttons.textSizeIncreaseButton.performClick()
        buttons.textSizeIncreaseButton.performClick()
        awaitMain { firstText().currentTextColor == app.getColor(R.color.or_article_text_dark) }
        assertEquals(normalSize * 1.2f, firstText().textSize, 0.1f)
        assertEquals(app.getColor(R.color.or_article_background_dark), (currentPage(fragment).background as ColorDrawable).color)

        // An article opened again keeps them
        val (_, again) = openArticleFromBox()
        val text = currentPage(again).all().filterIsInstance<OrTextView>().first { it.id == R.id.article_native_text }
        assertEquals(app.getColor(R.color.or_article_text_dark), text.currentTextColor)
        assertEquals(normalSize * 1.2f, text.textSize, 0.1f)
    }

    @Test
    fun textToSpeechSpeaksTheArticleTextsInOrderAndStops() {
        val (reader, fragment) = openArticleFromBox(ReaderSettings(currentPageNumber = 2, textToSpeechEnabled = true))
        currentPage(fragment)
        val listen = fragment.personalizeBinding!!.listenButton
        listen.performClick()

        val intent = shadowOf(app).nextStartedService
        assertEquals(TTSForegroundService::class.java.name, intent.component?.className)
        val service = Robolectric.buildService(TTSForegroundService::class.java, intent).create().startCommand(0, 1)
        // The engine is ready
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(
            listOf("budget de la rentrée.", "nos conseils pour dépenser moins.", "claire martin.", "la rentrée pèse sur le budget des familles."),
            shadowOf(tts).spokenTextList.take(4)
        )
        assertEquals(reader.getString(R.string.or_stop_listening), listen.text.toString())

        // Once the last text is spoken the service stops itself
        awaitMain { shadowOf(service.get()).isStoppedBySelf }
        service.destroy()
        assertTrue(shadowOf(tts).isShutdown)
        assertEquals(listOf("STARTED Budget de la rentrée", "COMPLETED Budget de la rentrée"), events.filter { it.endsWith("rentrée") && !it.startsWith("change") })
        assertEquals(reader.getString(R.string.or_listen), listen.text.toString())
    }
}
