/*
 * Robolectric tests of the reader's summary and search dialog, run against the local backend
 * server that each test stops afterwards. openSummary builds a reader session over a release
 * folder and a search provider set up from the backend's configuration. It then launches
 * BaseReaderActivity with that session, opens the summary fragment and polls until its article
 * list has rows. The tests tap rubrics, articles and search controls through row, search and
 * await. await idles the main looper before each check, so work posted by clicks, list updates and
 * server answers runs before the condition is read.
 */
package evdarix.onereader

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.dependencyinjection.Backend
import com.evdarix.onereader.R
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCIssueRelease
import com.evdarix.mlks.reader.OneReaderListener
import com.evdarix.onereader.data.session.ReaderSession
import com.evdarix.onereader.data.session.ReaderSettings
import com.evdarix.reader.XmlPdfReaderDataSource
import com.evdarix.reader.search.EvdaRixSearchProvider
import io.reactivex.subjects.PublishSubject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.BackendServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SummarySearchFragmentTest {
    /**
     * One backend per test instance; its server is stopped in stop() after every test, including
     * failed ones.
     */
    private val backend = Backend()

    @After
    fun stop() = backend.server.stop()

    /** The summary of the sample release, searching through the stand-in. */
    private fun openSummary(): View {
        val context = RuntimeEnvironment.getApplication()
        val settings = ReaderSettings()
        // The release is read from a path relative to the working directory the tests run in.
        val source = XmlPdfReaderDataSource(settings).apply { init(context, File("stubs/server/data/release").absolutePath) }
        // The provider is given the kiosk identifiers and credentials from the backend's
        // configuration, a fixed issue id and the same source the session reads.
        val provider = EvdaRixSearchProvider(
            context, backend.conf.kioskPointOfSaleMid, backend.conf.kioskBasicAuth, backend.conf.kioskBusinessMid,
            "issue-df-1402", source
        )
        val intent = Intent(context, BaseReaderActivity::class.java)
        // The app's listener, as ReaderManager hands it on; it leaves bookmarks to the reader
        val host = OneReaderListener(context, source, KCIssue(), KCIssueRelease(), PublishSubject.create())
        // The session must be attached to the intent before buildActivity, because setup() takes
        // the activity through creation, start and resume at once.
        BaseReaderActivity.attachSession(intent, ReaderSession(context, source, settings, readerListener = host, searchProvider = provider))
        val activity = Robolectric.buildActivity(BaseReaderActivity::class.java, intent).setup().get()
        // As the reader's summary button does
        Navigator.showDialogFragment(activity.supportFragmentManager, 0)
        var summary: View? = null
        // Succeeds only when the fragment found under its class's simple name has a view and at
        // least one article title, so the rows from the source have been delivered.
        assertTrue(backend.await {
            shadowOf(Looper.getMainLooper()).idle()
            summary = (activity.supportFragmentManager.findFragmentByTag(SummarySearchFragment::class.simpleName) as? SummarySearchFragment)?.view
            summary != null && articleTitles(summary!!).isNotEmpty()
        })
        // Not null here, since the await above was asserted true.
        return summary!!
    }

    /**
     * currentList is the list the adapter was last given; rows are cast to nullable ListItem so a
     * null entry does not throw.
     */
    private fun rows(summary: View, id: Int): List<ListItem?> =
        (summary.findViewById<RecyclerView>(id).adapter as androidx.recyclerview.widget.ListAdapter<*, *>).currentList.map { it as ListItem? }

    /** The view of a row, once the summary is laid out on a phone screen. */
    private fun row(summary: View, id: Int, position: Int): View {
        // Without an exact measure and layout the RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition would give null and fail the !! below.
        summary.rootView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        summary.rootView.layout(0, 0, 1080, 1920)
        return summary.findViewById<RecyclerView>(id).findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Only ArticleItem rows count; a ResultsHeader or any other row is dropped by mapNotNull.
     */
    private fun articleTitles(summary: View) = rows(summary, R.id.articlesRecycler).mapNotNull { (it as? ArticleItem)?.title }

    private fun await(summary: View, condition: () -> Boolean) =
        assertTrue(backend.await { shadowOf(Looper.getMainLooper()).idle(); condition() })

    @Test
    fun theSummaryListsTheIssueArticlesByRubricAndARubricFiltersThem() {
        val summary = openSummary()
        // The advert is left out of the articles and of the rubrics
        assertEquals(listOf("Budget de la rentrée", "Impôts : le calendrier", "Recettes d'automne"), articleTitles(summary))
        // Rubric row 0 is "Tout", so position 2 below is CUISINE, which leaves only "Recettes
        // d'automne".
        assertEquals(listOf("Tout", "ARGENT", "CUISINE"), rows(summary, R.id.rubricsRecycler).map { (it as RubricItem).title })

        row(summary, R.id.rubricsRecycler, 2).performClick()
        await(summary) { articleTitles(summary) == listOf("Recettes d'automne") && (rows(summary, R.id.rubricsRecycler)[2] as RubricItem).isSelected }

        // A tap bookmarks the article, a second one unmarks it; a long tap closes the summary to open it
        row(summary, R.id.articlesRecycler, 0).performClick()
        await(summary) { (rows(summary, R.id.articlesRecycler)[0] as ArticleItem).selected == true }
        row(summary, R.id.articlesRecycler, 0).performClick()
        await(summary) { (rows(summary, R.id.articlesRecycler)[0] as ArticleItem).selected == false }
        row(summary, R.id.articlesRecycler, 0).performLongClick()
        // A detached view means the dialog has been dismissed.
        await(summary) { !summary.isAttachedToWindow }
    }

    /**
     * The text is set and the looper idled first, so work posted on the text change runs before
     * the search key is sent.
     */
    private fun search(summary: View, text: String) {
        summary.findViewById<EditText>(R.id.search_view_input).apply {
            setText(text)
            shadowOf(Looper.getMainLooper()).idle()
            onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        }
    }

    @Test
    fun aSearchListsTheStandInsHitsAndATextWithNoHitOrAFailedCallShowsTheEmptyState() {
        val summary = openSummary()
        summary.findViewById<View>(R.id.searchButton).performClick()
        await(summary) { summary.findViewById<View>(R.id.searchView).visibility == View.VISIBLE }
        val empty = summary.findViewById<View>(R.id.emptyView)
        val emptyTitle = empty.findViewById<TextView>(R.id.search_empty_title)
        val retry = empty.findViewById<View>(R.id.search_empty_retry)

        // Under three characters nothing is asked
        search(summary, "ac")
        // "ac" has two characters, one short of the three the empty state asks for.
        await(summary) { emptyTitle.text == "Saisissez au moins trois caractères." }

        // Case and accents ignored; the hit shows the counter, then the article with its highlighted abstract
        search(summary, "Activites")
        await(summary) { rows(summary, R.id.articlesRecycler).firstOrNull() is ResultsHeader }
        assertEquals(1, (rows(summary, R.id.articlesRecycler)[0] as ResultsHeader).count)
        val hit = rows(summary, R.id.articlesRecycler)[1] as ArticleItem
        assertEquals("Budget de la rentrée", hit.title)
        assertEquals("Fournitures, activités, assurances : comment alléger la facture de septembre.", hit.subtitle)
        assertEquals(View.GONE, empty.visibility)

        // The no-hit answer and the emptied list come in either order; the user ends up with the text and no row
        search(summary, "budjet")
        // All three conditions are awaited together, because the order in which they come true
        // varies.
        await(summary) { empty.visibility == View.VISIBLE && emptyTitle.text == "Aucun résultat pour « budjet »" && rows(summary, R.id.articlesRecycler).isEmpty() }
        assertEquals(View.GONE, retry.visibility)

        // A failed call offers a retry, which searches again
        val port = backend.server.port()
        backend.server.stop()
        search(summary, "recettes")
        await(summary) { emptyTitle.text == "La recherche a échoué" && retry.visibility == View.VISIBLE }
        val restarted = BackendServer.start(port, File("stubs/server/data"))
        // The finally stops the restarted server even when an assertion fails, since stop() only
        // stops the backend's original server.
        try {
            retry.performClick()
            await(summary) { articleTitles(summary) == listOf("Recettes d'automne") }

            // Cancelling the search brings the summary back
            summary.findViewById<View>(R.id.search_view_cancel).performClick()
            // Three titles and no header mean the full summary is back, not the search results.
            await(summary) { articleTitles(summary).size == 3 && rows(summary, R.id.articlesRecycler).none { it is ResultsHeader } }
            assertEquals(View.VISIBLE, summary.findViewById<View>(R.id.rubricsRecycler).visibility)
        } finally {
            restarted.stop()
        }
    }
}
