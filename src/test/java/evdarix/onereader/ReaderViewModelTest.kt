/*
 * Drives ReaderViewModel over a HandMadeRelease source. The two lambdas passed to it run each
 * block at once, so work handed to them happens on the calling thread and only the main looper
 * needs idling. The first test loads the product opened on page 1 and checks that the page is
 * reported read, its articles are counted and no page bitmaps are set. The second adds a page 3
 * with a second article, turns the screen to landscape in double mode, and counts the articles of
 * both pages of the spread. Each test closes its session at the end.
 */
package evdarix.onereader

import android.content.res.Configuration
import com.evdarix.onereader.data.DisplayMode
import com.evdarix.onereader.data.session.ReaderListener
import com.evdarix.onereader.data.session.ReaderSession
import com.evdarix.onereader.data.session.ReaderSettings
import com.evdarix.reader.HandMadeRelease
import com.evdarix.reader.XmlPdfReaderDataSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReaderViewModelTest {
    @get:Rule
    val temp = TemporaryFolder()

    @Test
    fun opensTheSettingsPageAndCountsItsArticles() {
        val context = RuntimeEnvironment.getApplication()
        val settings = ReaderSettings(currentPageNumber = 1)
        val source = XmlPdfReaderDataSource(settings).apply { init(context, HandMadeRelease.write(temp.newFolder()).path) }
        val pagesRead = mutableListOf<Int>()
        val listener = object : ReaderListener {
            override fun onIssuePageRead(pageNumber: Int, isCalledFromArticles: Boolean) {
                pagesRead += pageNumber
            }
        }
        val session = ReaderSession(context, source, settings, readerListener = listener)
        // Both lambdas run the given block immediately instead of moving it to another thread.
        val viewModel = ReaderViewModel(session, DisplayMode.AUTO, { it() }, { it() })

        viewModel.loadProduct()
        // Results the view model posts to the main thread are only delivered once the paused
        // looper is idled.
        ShadowLooper.idleMainLooper()

        assertTrue(viewModel.productLiveData.value is ReaderViewModel.ProductState.ProductLoaded)
        // Right to left: page 1 is the second of the list
        assertEquals(1, viewModel.currentIndex)
        // The opening page is reported read exactly once, through the ReaderListener given to the
        // session.
        assertEquals(listOf(1), pagesRead)
        assertEquals(1, viewModel.articleCountLiveData.value)
        // Identity check: the bitmaps state must be the PageBitmapEmpty object itself.
        assertTrue(viewModel.pageBitmaps.value === ReaderViewModel.PageBitmapState.PageBitmapEmpty)
        session.close()
    }

    @Test
    fun countsTheArticlesOfBothPagesOfALandscapeSpread() {
        val context = RuntimeEnvironment.getApplication()
        val release = HandMadeRelease.write(temp.newFolder())
        val material = File(release, "product/material.xml")
        // Appends a third page, 600 by 800, just before the closing </data> tag of the material
        // XML.
        material.writeText(material.readText().replace("</data>", """<page id="3" width="600" height="800"/></data>"""))
        val second = "0c2d1e3f-5b66-4e4c-8b9f-3c8e7b2f1d22"
        // The summary ties page 1 to the first article and page 3 to the new one; page 2 has none.
        File(release, "product/summary/summary.json").writeText(
            """{"title":"DF","date":"2024-03-15","number":"42","rubrics":["Argent"],
               "articles":{"${HandMadeRelease.ARTICLE}":{"title":"Impôts"},"$second":{"title":"Retraite"}},
               "pages":[{"page":1,"articles":["${HandMadeRelease.ARTICLE}"]},{"page":3,"articles":["$second"]}]}"""
        )
        // Double mode opened on page 2, so in landscape that page is shown beside page 3.
        val settings = ReaderSettings(doubleMode = true, currentPageNumber = 2)
        val source = XmlPdfReaderDataSource(settings).apply { init(context, release.path) }
        val session = ReaderSession(context, source, settings)
        val viewModel = ReaderViewModel(session, DisplayMode.AUTO, { it() }, { it() })

        // The switch to landscape in double mode makes the view model show a spread and count the
        // articles of both pages.
        viewModel.onConfigurationChanged(Configuration().apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        ShadowLooper.idleMainLooper()

        // Page 2 has no article of its own; its right-hand page 3 has one
        assertEquals(1, viewModel.articleCountLiveData.value)
        session.close()
    }
}
