package com.evdarix.mlks.reader

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import android.net.Uri
import android.os.Environment
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.app.AppActivity
import com.evdarix.app.AppStartTest
import com.evdarix.lib.mlkc.context.RequestContext
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCIssueRelease
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.general.KCRealm
import com.evdarix.lib.mlkc.utilities.useTransaction
import com.evdarix.mlks.core.events.KSEvent
import com.evdarix.mlks.core.ui.issue.KSIssueView
import com.evdarix.onereader.R
import com.evdarix.onereader.feature.OneReaderActivity
import com.evdarix.onereader.feature.zoom.PdfZoomView
import java.time.Duration
import kotlin.math.abs
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.util.ReflectionHelpers

/**
 * An issue installed from the backend stand-in and tapped in the library opens in the reader: the
 * page advert first, once, then the pages drawn from the release's PDF; a page turn is reported
 * and the next opening starts on that page.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReaderOpeningTest {

    companion object {
        @BeforeClass @JvmStatic
        fun start() = AppStartTest.startBackend()

        @AfterClass @JvmStatic
        fun stop() = AppStartTest.stopBackend()

        const val MID = "issue-df-1402"
    }

    /** Runs the main looper with the clock moving on until the condition holds. */
    private fun awaitMain(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    private fun installFreeIssue(activity: AppActivity): KCIssueRelease {
        val ctx = activity.kcContext
        ContextCompat.getExternalFilesDirs(ctx.androidContext, null).filterNotNull()
            .forEach { ShadowEnvironment.setExternalStorageState(it, Environment.MEDIA_REMOVED) }
        lateinit var release: KCIssueRelease
        Utils.getRealmInstance().useTransaction { realm ->
            realm.where(KCIssueRelease::class.java).findAll().deleteAllFromRealm()
            realm.where(KCIssue::class.java).findAll().deleteAllFromRealm()
            val issue = KCRealm.createWithObjectId(realm, KCIssue::class.java).apply {
                mid = MID
                setName("Dossier Familial n°1402")
                setDate(java.util.Date())
                setIsFree(true)
            }
            release = KCRealm.createWithObjectId(realm, KCIssueRelease::class.java).apply {
                format = "x-ml-pdf"
                parentIssue = issue
                rawStatus = KCIssueRelease.Status.DOWNLOADABLE.toInt()
            }
        }
        KCIssueRelease.requestContent(ctx, release, RequestContext.none(), null)
        awaitMain { KCIssueRelease.getStatus(release) == KCIssueRelease.Status.AVAILABLE }
        assertEquals(KCIssueRelease.Status.AVAILABLE, KCIssueRelease.getStatus(release))
        return release
    }

    private fun View.find(predicate: (View) -> Boolean): View? {
        if (predicate(this)) return this
        if (this is ViewGroup) (0 until childCount).forEach { i -> getChildAt(i).find(predicate)?.let { return it } }
        return null
    }

    private val adverts = mutableListOf<Pair<Long, Long?>>()
    private val underAdverts = mutableListOf<String>()

    /** Taps the issue in the library and starts the reader it asks for, as the host would. */
    private fun openFromLibrary(app: ActivityController<AppActivity>): ActivityController<OneReaderActivity> {
        val activity = app.get()
        val issueView = activity.window.decorView
        awaitMain { issueView.find { it is KSIssueView } != null }
        issueView.find { it is KSIssueView }!!.performClick()
        var intent: Intent? = null
        awaitMain { shadowOf(activity).nextStartedActivity?.also { intent = it } != null }
        assertEquals(OneReaderActivity::class.java.name, intent?.component?.className)
        app.pause()
        val controller = Robolectric.buildActivity(OneReaderActivity::class.java, intent).create()
        // Each advert shown: when its view appeared and when it went
        controller.get().supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
                if (f.javaClass.simpleName != "ReaderFragment") return
                adverts.add(SystemClock.uptimeMillis() to null)
                underAdverts.addAll(fm.fragments.filter { it !== f }.map { it.javaClass.simpleName })
            }

            override fun onFragmentViewDestroyed(fm: FragmentManager, f: Fragment) {
                if (f.javaClass.simpleName == "ReaderFragment") adverts[adverts.size - 1] = adverts.last().first to SystemClock.uptimeMillis()
            }
        }, false)
        val reader = controller.start().postCreate(null).resume().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The cover's shared-element transition is the host's: it ends here.
        val transition = reader.window.sharedElementEnterTransition
        ReflectionHelpers.callInstanceMethod<Any>(transition, "start")
        ReflectionHelpers.callInstanceMethod<Any>(transition, "end")
        return controller
    }

    private fun topFragmentName(reader: OneReaderActivity): String? =
        reader.supportFragmentManager.findFragmentById(R.id.oneReaderContainer)?.javaClass?.simpleName

    /** The library of the app, with the free issue installed from the backend stand-in. */
    private fun libraryWithInstalledIssue(): Pair<ActivityController<AppActivity>, KCIssueRelease> {
        val library = Intent(Intent.ACTION_VIEW, Uri.parse("evdarix+dossierfamilialmagazine://library/editions"))
        val app = Robolectric.buildActivity(AppActivity::class.java, library).setup().visible()
        return app to installFreeIssue(app.get())
    }

    /** Back to the library from the reader, and the issue tapped again. */
    private fun reopen(app: ActivityController<AppActivity>, reader: ActivityController<OneReaderActivity>): OneReaderActivity {
        reader.pause().stop().destroy()
        app.resume()
        adverts.clear()
        val again = openFromLibrary(app).get()
        awaitMain { (again.findViewById<RecyclerView>(R.id.pagesRecyclerView)!!.adapter?.itemCount ?: 0) > 0 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return again
    }

    @Test
    fun anInstalledIssueOpensFromTheLibraryOnItsFirstPageDrawnFromThePdfAndReportsAPageTurn() {
        val (app, release) = libraryWithInstalledIssue()
        val events = app.get().ksApplication.mKSEvents.test()

        val readerController = openFromLibrary(app)
        val reader = readerController.get()
        assertTrue(events.values().any { it.event == KSEvent.Event.CORE_PRESENT_READER && it.infos["release"] == release })
        awaitMain { adverts.any { it.second != null } }

        // The first page shows the colour of its PDF where the PDF draws it: its low-definition
        // image (300 x 400 px, smaller than the page on screen) is grey
        val pages = reader.findViewById<RecyclerView>(R.id.pagesRecyclerView)!!
        awaitMain { (pages.find { it is PdfZoomView }?.width ?: 0) > 0 }
        val page = pages.find { it is PdfZoomView } as PdfZoomView
        fun drawing() = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888).also { page.draw(Canvas(it)) }
        // A point of the PDF page (300 x 400 pt, from its top left) where it is drawn now
        fun onScreen(x: Float, y: Float) = page.displayRect!!.let { PointF(it.left + it.width() * x / 300, it.top + it.height() * y / 400) }
        fun Bitmap.at(point: PointF) = getPixel(point.x.toInt(), point.y.toInt())
        fun isBoxBlue(colour: Int) = abs(Color.red(colour) - 0x2E) + abs(Color.green(colour) - 0x86) + abs(Color.blue(colour) - 0xC1) < 30
        awaitMain { isBoxBlue(drawing().at(onScreen(270f, 150f))) }
        assertTrue(isBoxBlue(drawing().at(onScreen(270f, 150f))))

        // A double tap on the page's stripes (one every point, which the low-definition image can't
        // hold) zooms in there, and the PDF draws them resolved under the finger
        val stripes = onScreen(150f, 341f)
        val now = SystemClock.uptimeMillis()
        listOf(now, now + 150).forEach { down ->
            page.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, stripes.x, stripes.y, 0))
            page.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, stripes.x, stripes.y, 0))
        }
        assertEquals(3.5f, page.scale, 0.01f)
        assertEquals(stripes.y, onScreen(150f, 341f).y, 1f)
        // The low-definition image zooms with it
        assertEquals(page.displayRect, RectF(page.drawable.bounds).also { page.imageMatrix.mapRect(it) })
        // Dark stripes met along 10 pt of the page under the finger
        fun stripesUnderFinger(): Int {
            val bitmap = drawing()
            val column = (0 until (10 * page.displayRect!!.width() / 300).toInt()).map { bitmap.at(PointF(stripes.x, stripes.y + it)) }
            val lightOrDark = column.map { Color.red(it) }.filter { it < 90 || it > 150 }.map { it > 150 }
            return lightOrDark.zipWithNext().count { (light, next) -> light && !next }
        }
        awaitMain { stripesUnderFinger() >= 8 }
        assertTrue("${stripesUnderFinger()} stripes", stripesUnderFinger() in 8..12)

        // A page turn is reported and kept: the next opening starts on that page
        val seenBefore = events.values().size
        pages.smoothScrollToPosition(1)
        fun moves() = events.values().drop(seenBefore).filter { it.event == KSEvent.Event.READER_MOVE_TO_PAGE }
        awaitMain { moves().isNotEmpty() }
        assertEquals(2, moves().first().infos["page"])
        assertEquals(2, reader.getSharedPreferences("prefs_reader_pages", Context.MODE_PRIVATE).getInt(MID, 1))
        val pager = reopen(app, readerController).findViewById<RecyclerView>(R.id.pagesRecyclerView)!!
        assertEquals(1, (pager.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
    }

    @Test
    fun thePageAdvertShowsOnceBeforeThePages() {
        val (app, _) = libraryWithInstalledIssue()
        val readerController = openFromLibrary(app)

        // The advert covers the pages until its countdown ends, then the pages are on top
        awaitMain { adverts.any { it.second != null } }
        val (shownAt, goneAt) = adverts.single()
        assertTrue("the advert stayed ${goneAt!! - shownAt} ms", goneAt - shownAt >= 5000)
        assertEquals(listOf("ReaderPageFragment"), underAdverts)
        assertEquals("ReaderPageFragment", topFragmentName(readerController.get()))

        // It is not shown again
        reopen(app, readerController)
        assertEquals(emptyList<Pair<Long, Long?>>(), adverts)
    }
}
