package evdarix.onereader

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
        val viewModel = ReaderViewModel(session, DisplayMode.AUTO, { it() }, { it() })

        viewModel.loadProduct()
        ShadowLooper.idleMainLooper()

        assertTrue(viewModel.productLiveData.value is ReaderViewModel.ProductState.ProductLoaded)
        // Right to left: page 1 is the second of the list
        assertEquals(1, viewModel.currentIndex)
        assertEquals(listOf(1), pagesRead)
        assertEquals(1, viewModel.articleCountLiveData.value)
        assertTrue(viewModel.pageBitmaps.value === ReaderViewModel.PageBitmapState.PageBitmapEmpty)
        session.close()
    }
}
