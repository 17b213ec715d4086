/*
 * Robolectric tests of the article reader, run on the sample release under
 * stubs/server/data/release or on a release written into a temporary folder. openReader builds the
 * data source and the intent as the host does, ends the shared-element transition, and waits for a
 * shown PdfZoomView. openArticleFromBox then taps a box on page 2 and waits for the resumed
 * ArticleFragment2, and currentPage waits for the article page that fully fills the screen with
 * its title bound. The listener records what the reader reports in events and opened, and tests
 * compare those lists at the end. awaitMain runs the main looper with virtual time moving on and
 * fails the test on timeout.
 */
package com.evdarix.onereader.feature.article

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.onereader.R
import com.evdarix.onereader.data.article.IArticle
import com.evdarix.onereader.data.article.TextToPlayState
import com.evdarix.onereader.data.session.ReaderListener
import com.evdarix.onereader.data.session.ReaderSettings
import com.evdarix.onereader.feature.OneReaderActivity
import com.evdarix.onereader.feature.OneReaderArticlesActivity
import com.evdarix.onereader.feature.base.view.OrTextView
import com.evdarix.onereader.feature.tts.TTSForegroundService
import com.evdarix.onereader.feature.zoom.PdfZoomView
import com.evdarix.reader.HandMadeRelease
import com.evdarix.reader.XmlPdfReaderDataSource
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/**
 * The articles reader on the sample release: an article box of a page opens its article, a swipe
 * shows the next one, the personalize buttons change the display, text to speech reads it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class ArticleReaderTest {

    /**
     * Each test gets fresh folders here, and the folders are removed afterwards, so releases
     * written or edited in them never touch the stubs.
     */
    @get:Rule
    val temp = TemporaryFolder()

    /**
     * The Robolectric application, used as the context for data sources, intents, colours and
     * strings.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** The host lets articles open, shows no advert or tutorial before the pages, and notes what it is told. */
    private val events = mutableListOf<String>()
    /**
     * Titles passed to onArticlesOpened, in call order; a null title is kept as an empty string.
     */
    private val opened = mutableListOf<String>()
    /**
     * Passed into every intent below; events gets entries of the form "change <title>" and
     * "<state> <title>", so tests pick them out by prefix or suffix.
     */
    private val listener = object : ReaderListener {
        override fun canOpenAdvert() = false
        override fun canOpenTutorials() = false
        override fun onArticleChange(article: IArticle) {
            events += "change ${article.title}"
        }
        override fun onArticlesOpened(article: IArticle) {
            opened.add(article.title.orEmpty())
        }
        override fun onTextToPlayStateChanged(article: IArticle, state: TextToPlayState) {
            events += "$state ${article.title}"
        }
    }

    /**
     * Each round moves the main looper 50 ms of virtual time on, then sleeps 10 ms of real time so
     * background work can post its results; the deadline is 15 s of wall-clock time.
     */
    private fun awaitMain(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        // The final check turns a timeout into a test failure, so callers may rely on the
        // condition holding after this returns.
        assertTrue("condition not met in time", condition())
    }

    /**
     * Pre-order list of the view and all its descendants, the view itself first; a view that is
     * not a ViewGroup gives a one-element list.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    /**
     * Only shown views with the id count, so hidden copies of a header are left out; every match
     * is cast to TextView, and any other view type throws.
     */
    private fun shownTexts(view: View, id: Int) =
        view.all().filter { it.id == id && it.isShown }.map { (it as TextView).text.toString() }

    /** Opens the sample release in the reader as the host does, once its page shows. */
    private fun openReader(settings: ReaderSettings): Pair<OneReaderActivity, PdfZoomView> {
        // Resolved against the working directory of the test run, as is the thumbnail path built
        // from it.
        val release = File("stubs/server/data/release").absoluteFile
        // init must run before the source goes into newIntent, which then carries it to the
        // activity.
        val source = XmlPdfReaderDataSource(settings)
        source.init(app, release.path)
        // As the host does, the cover (its thumbnail here) opens the reader
        val intent = OneReaderActivity.newIntent(
            app, settings, source, listener,
            sharedElementImageUrl = File(release, "product/thumbnails/page1.jpg").toURI().toString(), sharedElementRatio = 0.75f
        )
        // setup() creates, starts, post-creates and resumes the activity, so the first layout can
        // happen before the waits below.
        val reader = Robolectric.buildActivity(OneReaderActivity::class.java, intent).setup().visible().get()
        // The cover's shared-element transition is the host's: it ends here
        reader.window.sharedElementEnterTransition?.let {
            ReflectionHelpers.callInstanceMethod<Any>(it, "start")
            ReflectionHelpers.callInstanceMethod<Any>(it, "end")
        }
        lateinit var page: PdfZoomView
        // The page must be shown and have both a display rectangle and a drawable, since callers
        // read displayRect!! and place taps relative to it.
        awaitMain {
            reader.window.decorView.all().filterIsInstance<PdfZoomView>()
                .firstOrNull { it.isShown && it.displayRect != null && it.drawable != null }?.also { page = it } != null
        }
        return reader to page
    }

    /** Opens the sample release on page 2 and taps its first article box. */
    private fun openArticleFromBox(settings: ReaderSettings = ReaderSettings(currentPageNumber = 2)): Pair<OneReaderActivity, ArticleFragment2> {
        // Page 2 is chosen through ReaderSettings.currentPageNumber, the default argument.
        val (reader, page) = openReader(settings)
        // The box covers 6-94 % of the width and 4-16 % of the height of page 2
        val rect = page.displayRect!!
        // The point is at 50 % of the width and 10 % of the height of the drawn page, inside the
        // 6-94 % by 4-16 % box; for a display rectangle at left 0 and 1080 px wide, x is 540.
        tap(page, rect.left + rect.width() * 0.5f, rect.top + rect.height() * 0.1f)
        // The fragment must be resumed, not only added; single() then fails if more than one
        // ArticleFragment2 exists.
        awaitMain { reader.supportFragmentManager.fragments.any { it is ArticleFragment2 && it.isResumed } }
        return reader to reader.supportFragmentManager.fragments.filterIsInstance<ArticleFragment2>().single()
    }

    /**
     * A tap is a DOWN and an UP 50 ms apart at one point.
     */
    private fun tap(view: View, x: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        // The 400 ms of looper time lets anything the tap posted run before the caller checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    /** The article page that fills the screen, once its header is bound. */
    private fun currentPage(fragment: ArticleFragment2): View {
        // Article pages are items of this RecyclerView.
        val pages = fragment.requireView().findViewById<RecyclerView>(R.id.articlesRecycler)
        var page: View? = null
        awaitMain {
            // Mid-scroll there may be no completely visible item, which gives no view, so the wait
            // goes on until a page settles with its title shown.
            page = (pages.layoutManager as LinearLayoutManager).run { findViewByPosition(findFirstCompletelyVisibleItemPosition()) }
            page?.let { shownTexts(it, R.id.article_title).isNotEmpty() } == true
        }
        // Non-null here because awaitMain asserts its condition before returning.
        return page!!
    }

    @Test
    fun anArticleBoxOpensItsArticleWithItsHeaderAndText() {
        val (_, fragment) = openArticleFromBox()
        val page = currentPage(fragment)

        // Each header field must appear exactly once among the shown views of the page, with the
        // sample release's texts.
        assertEquals(listOf("Budget de la rentrée"), shownTexts(page, R.id.article_title))
        assertEquals(listOf("Nos conseils pour dépenser moins"), shownTexts(page, R.id.article_subtitle))
        assertEquals(listOf("Claire Martin"), shownTexts(page, R.id.article_author))
        assertEquals(listOf("Argent"), shownTexts(page, R.id.article_rubric_text_view))
        assertEquals(listOf("Les fournitures scolaires © Dossier Familial"), shownTexts(page, R.id.imageCaption))
        assertEquals("La rentrée pèse sur le budget des familles.", shownTexts(page, R.id.article_native_text).first())
    }

    /** A drag from the right edge to the left one, as a finger swipes. */
    private fun swipeLeft(view: View) {
        // The swipe runs at mid-height.
        val y = view.height / 2f
        val start = SystemClock.uptimeMillis()
        // It starts at 90 % of the width, and ten moves 10 ms apart each step 8 % to the left, so
        // the tenth reaches 0.9 - 10 x 0.08 = 10 %, where the UP lands at 110 ms.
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
        // The swipe goes to the articles RecyclerView itself, not to one of its pages.
        swipeLeft(fragment.requireView().findViewById(R.id.articlesRecycler))

        // currentPage is called again on each round, because the page on screen changes during the
        // scroll.
        awaitMain { shownTexts(currentPage(fragment), R.id.article_title) == listOf("Impôts : le calendrier") }
        assertEquals("Impôts : le calendrier", fragment.presenter?.currentArticle?.title)
        // onArticleChange must have been called for the new article, and nothing may be reported
        // after it.
        assertEquals("change Impôts : le calendrier", events.last())
    }

    @Test
    fun darkModeAndALargerTextApplyAndAreKept() {
        val (_, fragment) = openArticleFromBox()
        // The text view is looked up again on each call, since the page may be rebound after a
        // display change.
        val firstText = { currentPage(fragment).all().filterIsInstance<OrTextView>().first { it.id == R.id.article_native_text } }
        val normalSize = firstText().textSize
        assertEquals(app.getColor(R.color.or_article_text_light), firstText().currentTextColor)

        val buttons = fragment.personalizeBinding!!
        buttons.displayDarkButton.performClick()
        buttons.textSizeIncreaseButton.performClick()
        buttons.textSizeIncreaseButton.performClick()
        awaitMain { firstText().currentTextColor == app.getColor(R.color.or_article_text_dark) }
        // Two increases give 1.2 times the starting size, within 0.1 px; for 30 px that is 36 px.
        assertEquals(normalSize * 1.2f, firstText().textSize, 0.1f)
        // The page's own background must turn to the dark colour, not only its text.
        assertEquals(app.getColor(R.color.or_article_background_dark), (currentPage(fragment).background as ColorDrawable).color)

        // An article opened again keeps them
        val (_, again) = openArticleFromBox()
        // The second opening builds a new activity, so the dark mode and size seen here must come
        // from kept settings.
        val text = currentPage(again).all().filterIsInstance<OrTextView>().first { it.id == R.id.article_native_text }
        assertEquals(app.getColor(R.color.or_article_text_dark), text.currentTextColor)
        assertEquals(normalSize * 1.2f, text.textSize, 0.1f)
    }

    @Test
    fun textToSpeechSpeaksTheArticleTextsInOrderAndStops() {
        // Text to speech is switched on in the settings handed to the reader.
        val (reader, fragment) = openArticleFromBox(ReaderSettings(currentPageNumber = 2, textToSpeechEnabled = true))
        currentPage(fragment)
        val listen = fragment.personalizeBinding!!.listenButton
        listen.performClick()

        // The click only asks for the service; Robolectric records the start intent without
        // running it, so the test builds the service from that intent and sends it one start
        // command.
        val intent = shadowOf(app).nextStartedService
        assertEquals(TTSForegroundService::class.java.name, intent.component?.className)
        val service = Robolectric.buildService(TTSForegroundService::class.java, intent).create().startCommand(0, 1)
        // The engine is ready
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // The shadow engine does not initialise by itself; reporting SUCCESS here lets the service
        // begin speaking.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        // Texts are spoken lower-cased, each ending with a period, in the order title, subtitle,
        // author, then the first paragraph.
        assertEquals(
            listOf("budget de la rentrée.", "nos conseils pour dépenser moins.", "claire martin.", "la rentrée pèse sur le budget des familles."),
            shadowOf(tts).spokenTextList.take(4)
        )
        // While speaking, the listen button offers to stop.
        assertEquals(reader.getString(R.string.or_stop_listening), listen.text.toString())

        // Once the last text is spoken the service stops itself
        awaitMain { shadowOf(service.get()).isStoppedBySelf }
        service.destroy()
        assertTrue(shadowOf(tts).isShutdown)
        // Only the state reports for the first article are kept; change events are dropped.
        assertEquals(listOf("STARTED Budget de la rentrée", "COMPLETED Budget de la rentrée"), events.filter { it.endsWith("rentrée") && !it.startsWith("change") })
        assertEquals(reader.getString(R.string.or_listen), listen.text.toString())
    }

    /** WCAG contrast ratio of two opaque colours, from 1 to 21. */
    private fun contrast(a: Int, b: Int): Double {
        // Relative luminance: each channel is scaled to 0..1 and linearised (below 0.03928 divided
        // by 12.92, else ((c + 0.055) / 1.055) ^ 2.4), then weighted; white gives 1 and black 0.
        fun luminance(c: Int) = listOf(Color.red(c), Color.green(c), Color.blue(c)).map { it / 255.0 }
            .map { if (it <= 0.03928) it / 12.92 else Math.pow((it + 0.055) / 1.055, 2.4) }
            .let { (r, g, b) -> 0.2126 * r + 0.7152 * g + 0.0722 * b }
        // Sorting makes the argument order irrelevant; white on black gives (1 + 0.05) / (0 +
        // 0.05) = 21.
        val (light, dark) = listOf(luminance(a), luminance(b)).sortedDescending()
        return (light + 0.05) / (dark + 0.05)
    }

    /** The colour behind a view: the first plain background of it or its parents. */
    private fun View.colourBehind(): Int =
        (background as? ColorDrawable)?.color?.takeIf { Color.alpha(it) == 255 } ?: (parent as View).colourBehind()

    @Test
    fun theToolbarAndPersonalizeButtonsReadWholeInTheLightAndDarkModes() {
        // Text to speech and sharing are enabled as well, so any buttons they bring are part of
        // the checks below.
        val settings = ReaderSettings(currentPageNumber = 2, textToSpeechEnabled = true, sharingEnabled = true, sharingKioskBaseUrl = "https://example.com")
        val (_, fragment) = openArticleFromBox(settings)
        currentPage(fragment)
        val toolbar = fragment.toolbar!!
        val personalize = fragment.personalizeBinding!!
        // The toolbar's close button, title and summary button, plus every Button inside the
        // personalize panel.
        val buttons = listOf(toolbar.closeButton, toolbar.toolbarTitle, toolbar.summaryButton) + personalize.root.all().filterIsInstance<Button>()
        // The light mode is checked first, then the dark one, each after 1 s of looper time.
        listOf(personalize.displayLightButton, personalize.displayDarkButton).forEach { mode ->
            mode.performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // Every item must be shown, reach a contrast of at least 3:1 against the first opaque
            // colour behind it, and fit on one line.
            buttons.forEach { button ->
                assertTrue("${button.text} in ${mode.text}", button.isShown)
                assertTrue("${button.text} in ${mode.text}", contrast(button.currentTextColor, button.colourBehind()) >= 3)
                assertEquals("${button.text}", 1, button.lineCount)
            }
        }
    }

    @Test
    fun theBookmarkButtonMarksAndUnmarksTheArticle() {
        val (_, fragment) = openArticleFromBox()
        currentPage(fragment)
        val bookmark = fragment.personalizeBinding!!.bookmarkButton
        // The first click marks the article and the second unmarks it; after each, the button, the
        // presenter's article and the unchanged title are checked.
        listOf(true, false).forEach { marked ->
            bookmark.performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertEquals(marked, bookmark.isSelected)
            assertEquals(marked, fragment.presenter?.currentArticle?.isBookmarked)
            assertEquals(listOf("Budget de la rentrée"), shownTexts(currentPage(fragment), R.id.article_title))
        }
    }

    @Test
    fun theArticleStartsBelowTheToolbarAndASectionIsAsTallAsItsNote() {
        val (_, fragment) = openArticleFromBox()
        // The page view is cast to RecyclerView, so the article page must itself be a list.
        val page = currentPage(fragment) as RecyclerView
        // Window coordinates let views with different parents be compared.
        fun View.top() = IntArray(2).also { getLocationInWindow(it) }[1]
        val toolbar = fragment.toolbar!!.root
        val rubric = page.all().first { it.id == R.id.article_rubric_text_view && it.isShown }
        // The rubric's top must be at or below the toolbar's bottom edge.
        assertTrue("rubric at ${rubric.top()}, toolbar to ${toolbar.top() + toolbar.height}", rubric.top() >= toolbar.top() + toolbar.height)

        // The article's section ("Bon à savoir") holds one note
        page.scrollToPosition(page.adapter!!.itemCount - 1)
        lateinit var section: RecyclerView
        // The section is the first nested RecyclerView with children, other than the page itself.
        awaitMain {
            page.all().filterIsInstance<RecyclerView>().firstOrNull { it !== page && it.childCount > 0 }?.also { section = it } != null
        }
        val note = section.getChildAt(0)
        assertEquals(1, section.childCount)
        // The section may be no taller than its one note plus its vertical padding, so it adds no
        // blank space.
        assertTrue("section ${section.height}, note ${note.height}", section.height <= note.height + section.paddingTop + section.paddingBottom)
    }

    @Test
    fun articlesOpenedAtAPositionReportThatArticleOpenedAlone() {
        // The articles screen is opened directly at position 1, without the pages screen.
        val source = XmlPdfReaderDataSource(ReaderSettings())
        source.init(app, File("stubs/server/data/release").absolutePath)
        val intent = OneReaderArticlesActivity.newIntent(app, ReaderSettings(), source, 1, listener)
        // The user's finger opened it: the screen is in touch mode
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        // setup() and visible() run the whole start-up before the fragment is looked up.
        val reader = Robolectric.buildActivity(OneReaderArticlesActivity::class.java, intent).setup().visible().get()
        val fragment = reader.supportFragmentManager.fragments.filterIsInstance<ArticleFragment2>().single()

        assertEquals(listOf("Impôts : le calendrier"), shownTexts(currentPage(fragment), R.id.article_title))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The opening is reported once, for the article at position 1.
        assertEquals(listOf("Impôts : le calendrier"), opened)
        // No change or speech state is reported for an article opened this way.
        assertEquals(emptyList<String>(), events)
    }

    @Test
    fun articlesThatCannotBeReadStopTheSpinnerWithTheirError() {
        // HandMadeRelease writes a release into the temporary folder.
        val release = HandMadeRelease.write(temp.newFolder())
        val summary = File(release, "product/summary/summary.json")
        // Every "href" key in the summary gets a hrefJson field pointing at a.json placed before
        // it.
        summary.writeText(summary.readText().replace("\"href\"", "\"hrefJson\":\"a.json\",\"href\""))
        // a.json is cut off after its first bracket, so it cannot be parsed.
        File(release, "product/summary/a.json").writeText("""{"items": [""")
        val source = XmlPdfReaderDataSource(ReaderSettings()).apply { init(app, release.path) }
        val intent = OneReaderArticlesActivity.newIntent(app, ReaderSettings(), source, 0, listener)
        val reader = Robolectric.buildActivity(OneReaderArticlesActivity::class.java, intent).setup().visible().get()
        val fragment = reader.supportFragmentManager.fragments.filterIsInstance<ArticleFragment2>().single()

        // The wait ends once the spinner is hidden; the presenter must then hold the error
        // message.
        awaitMain { !fragment.progressBar!!.isShown }
        assertEquals("Articles could not be loaded", fragment.presenter!!.errorLiveData.value?.message)
    }

    @Test
    fun aWideImageCroppedOnItsFacesFillsTheArticleWidth() {
        // A copy of the sample release, so the edits below leave the stubs unchanged.
        val release = temp.newFolder("release").also { File("stubs/server/data/release").copyRecursively(it) }
        // The article's photo is a wide one
        ImageIO.write(BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", File(release, "product/summary/images/budget.jpg"))
        // The sizes in the article's JSON are changed to match the 800 x 600 image written above.
        File(release, "product/summary/articles/budget.json").apply { writeText(readText().replace("\"width\": 160, \"height\": 120", "\"width\": 800, \"height\": 600")) }
        val settings = ReaderSettings(faceCropEnabled = true)
        val source = XmlPdfReaderDataSource(settings).apply { init(app, release.path) }
        val reader = Robolectric.buildActivity(OneReaderArticlesActivity::class.java, OneReaderArticlesActivity.newIntent(app, settings, source, 0, listener)).setup().visible().get()
        val page = currentPage(reader.supportFragmentManager.fragments.filterIsInstance<ArticleFragment2>().single())
        val image = page.all().first { it.id == R.id.articleImage } as ImageView
        // The image's width is checked before its drawable loads; the wait afterwards only asks
        // that it loads.
        assertEquals((image.parent as View).width, image.width)
        awaitMain { image.drawable != null }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun thePagesToolbarReadsAndHiddenLeavesNothingOverThePage() {
        // Default settings open the reader on its first page.
        val (reader, page) = openReader(ReaderSettings())
        val toolbar = reader.findViewById<View>(R.id.orToolbar)
        val appBar = reader.findViewById<View>(R.id.appBar)
        // Taps at the horizontal centre and 10 % down the drawn page, then runs 1 s of looper time
        // for the toolbar's animation.
        fun tapOnHeader() {
            // The page's header has no box
            page.displayRect!!.let { tap(page, it.centerX(), it.top + it.height() * 0.1f) }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        // The toolbar is rendered into a bitmap, and every pixel must be fully transparent.
        fun assertNothingDrawn() {
            val drawn = Bitmap.createBitmap(toolbar.width, toolbar.height, Bitmap.Config.ARGB_8888).also { toolbar.draw(Canvas(it)) }
            val pixels = IntArray(drawn.width * drawn.height).also { drawn.getPixels(it, 0, drawn.width, 0, 0, drawn.width, drawn.height) }
            assertEquals(0, pixels.count { Color.alpha(it) != 0 })
        }

        // The reader opens with its toolbar hidden
        awaitMain { appBar.height > 0 && appBar.translationY == -appBar.height.toFloat() }
        // At opening, the app bar is moved up by exactly its own height.
        assertNothingDrawn()
        // A tap on the page shows it, its buttons readable on it; another hides it
        tapOnHeader()
        // Shown, the app bar sits at translation 0.
        assertEquals(0f, appBar.translationY)
        // Both buttons must be shown and reach at least 3:1 contrast against the colour behind
        // them.
        listOf(R.id.closeButton, R.id.summaryButton).map { reader.findViewById<TextView>(it) }.forEach {
            assertTrue("${it.text}", it.isShown && contrast(it.currentTextColor, it.colourBehind()) >= 3)
        }
        tapOnHeader()
        // Hidden again, the app bar is back at minus its height, and nothing is drawn.
        assertEquals(-appBar.height.toFloat(), appBar.translationY)
        assertNothingDrawn()
    }
}
