/*
 * Drives the kiosk's search screen end to end against a local Backend server shared by the whole
 * class. Each test goes through search: it starts AppActivity, fetches the catalogue into Realm,
 * switches the kiosk to its catalogue fragment, opens search from its floating button and submits
 * the text through the editor action. search returns the SearchArticlesView once its state leaves
 * 4, and rows lays that view's RecyclerView out so its rows can be read as text.
 */
package com.evdarix.mlks.core.ui.search

import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.app.AppActivity
import com.evdarix.app.AppStartTest
import com.evdarix.dependencyinjection.Backend
import com.evdarix.dependencyinjection.repository.catalog.CatalogRepository
import com.evdarix.lib.mlkc.context.RequestContext
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCIssueRelease
import com.evdarix.lib.mlkc.model.KCTitle
import com.evdarix.lib.mlkc.operations.standard.KCDownloadIssueReleaseOperation
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.mlks.R
import com.evdarix.mlks.core.ui.search.articles.SearchArticlesView
import com.evdarix.mlks.core.ui.search.articles.filters.ArticlesFiltersFragment
import com.evdarix.mlks.core.ui.search.articles.filters.DATE_FILTER
import com.evdarix.mlks.core.ui.search.articles.filters.Item
import com.evdarix.mlks.core.ui.search.manager.SearchManager
import com.evdarix.mlks.module.kiosk.KSKioskFragment
import com.evdarix.mlks.module.kiosk.catalog.KSKioskCatalogFragment
import com.evdarix.mlks.module.kiosk.search.SearchFragment
import com.evdarix.mlks.module.login.usecase.LoginUseCase
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The kiosk's search screen also searches the articles of the backend stand-in's issues (its
 * sample release's articles, served by every issue: "de" is in two of them, "Recettes d'automne"
 * on page 3 and "Budget de la rentrée" on page 2).
 */
@RunWith(RobolectricTestRunner::class)
class SearchArticlesTest {

    companion object {
        private lateinit var backend: Backend

        @BeforeClass @JvmStatic
        fun start() {
            backend = Backend()
            // Set before any activity is built, so the app's requests go to this server; stop
            // clears it and shuts the server after the last test.
            System.setProperty("evdarix.backend.url", backend.server.baseUrl())
        }

        @AfterClass @JvmStatic
        fun stop() {
            System.clearProperty("evdarix.backend.url")
            backend.server.stop()
        }
    }

    /**
     * Assigned anew by each search call, so searchScreen and the tests read the activity of the
     * latest search.
     */
    private lateinit var activity: AppActivity

    /**
     * The search fragment is tagged with its class name; the cast throws if no fragment has that
     * tag yet.
     */
    private fun searchScreen() =
        activity.supportFragmentManager.findFragmentByTag(SearchFragment::class.java.name) as SearchFragment

    /** Opens the catalogue's search screen, the catalogue fetched, and searches the text there. */
    private fun search(text: String): SearchArticlesView {
        // The filters are kept between openings: back to any date and every title (a change drops the kept results).
        SearchManager.getInstance().saveArticleFilters(listOf(Item(1, 0, null, true, DATE_FILTER.DATE_FILTER_ANY_TIME, null), Item(2, 0, null, true, null, null)))
        // Built after the filters are saved, so the search screen this activity opens starts from
        // them.
        activity = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        // runBlocking waits for the fetch on the test thread; the settle below then waits until
        // exactly two titles are stored, the count this backend's catalogue gives.
        runBlocking { (activity.ksApplication.dependencies.catalogRepository as CatalogRepository).fetchCatalog() }
        AppStartTest.settle { Utils.getRealmInstance().where(KCTitle::class.java).count() == 2L }
        val bottom = activity.findViewById<BottomNavigationView>(R.id.ks_root_bottom_navigation)
        // The kiosk tab is found by its title text rather than its position; first throws if no
        // menu item has that title.
        bottom.selectedItemId = (0 until bottom.menu.size()).map { bottom.menu.getItem(it) }
            .first { it.title == activity.getString(R.string.home_menu_kiosk) }.itemId
        // The catalogue as the kiosk shows it in display mode 1 (this app's is 0, the titles pager).
        AppStartTest.settle { activity.supportFragmentManager.findFragmentById(R.id.ks_root_container) is KSKioskFragment }
        (activity.supportFragmentManager.findFragmentById(R.id.ks_root_container) as KSKioskFragment).childFragmentManager
            .beginTransaction().replace(R.id.app_main_container, KSKioskCatalogFragment()).commitNow()
        // This floating button belongs to the catalogue fragment just committed; its click opens
        // the search fragment looked up by tag below.
        AppStartTest.settle { activity.findViewById<View>(R.id.floatingButton) != null }
        activity.findViewById<View>(R.id.floatingButton).performClick()
        AppStartTest.settle { activity.supportFragmentManager.findFragmentByTag(SearchFragment::class.java.name) != null }
        val editText = searchScreen().requireView().findViewById<EditText>(R.id.editText)
        editText.setText(text)
        // onEditorAction sends the search action as the keyboard's search key does, and that
        // starts the query.
        editText.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val panel = searchScreen().articlesView!!
        // Settles once the state differs from 4; the tests below expect 1 when results are listed
        // and 2 when suggestions show.
        AppStartTest.settle { panel.currentViewState != 4 }
        return panel
    }

    /** Lays the list out tall enough for all its rows. */
    private fun layOut(list: RecyclerView) {
        // An exact height of 20000 px gives the list room to bind all the rows these tests expect,
        // so childCount covers them rather than only a screenful.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
    }

    /** The rows the results list shows: title, abstract, issue and page. */
    private fun rows(panel: SearchArticlesView): List<String> {
        val list = panel.articlesRecyclerView
        layOut(list)
        // Children that are not ViewGroups are skipped; each row's TextViews are joined with " / "
        // in view order, giving strings such as "Budget de la rentrée / Fournitures … / Dossier
        // Familial n°1405, page 2" that the tests match by prefix and suffix. A row child that is
        // not a TextView makes the cast throw.
        return (0 until list.childCount).map { list.getChildAt(it) }.filterIsInstance<ViewGroup>()
            .map { row -> (0 until row.childCount).joinToString(" / ") { (row.getChildAt(it) as TextView).text } }
    }

    @Test
    fun aTextListsTheMatchingArticlesOverTwoPages() {
        val panel = search("de")

        assertEquals(1, panel.currentViewState)
        // Scrolling to the last item makes the view load the next page of results; currentPage
        // reaching 2 shows the second page was fetched.
        panel.articlesRecyclerView.scrollToPosition(panel.articlesAdapter.itemCount - 1)
        AppStartTest.settle { panel.currentPage == 2 }
        assertEquals(2, panel.currentPage)
        val rows = rows(panel)
        // Two articles in each of the six issues, the newest issue first.
        assertEquals(rows.joinToString("\n"), 12, rows.size)
        // Rows 0 and 1 come from the newest issue, 1405, the page-2 article before the page-3 one;
        // row 11 comes from the oldest, 1402.
        assertTrue(rows[0], rows[0].startsWith("Budget de la rentrée / Fournitures") && rows[0].endsWith("Dossier Familial n°1405, page 2"))
        assertTrue(rows[1], rows[1].startsWith("Recettes d'automne") && rows[1].endsWith("n°1405, page 3"))
        assertTrue(rows[11], rows[11].endsWith("Dossier Familial n°1402, page 3"))
    }

    @Test
    fun aFilterNarrowsThem() {
        // This floating button is inside the results panel; it opens the filters fragment in the
        // root container.
        search("de").findViewById<View>(R.id.floatingButton).performClick()
        AppStartTest.settle { activity.supportFragmentManager.findFragmentById(R.id.ks_root_container) is ArticlesFiltersFragment }
        val filters = activity.supportFragmentManager.findFragmentById(R.id.ks_root_container) as ArticlesFiltersFragment
        val list = filters.filtersRecyclerView
        layOut(list)
        // The Hors-Série title is found by its text, not by position; if it were absent
        // indexOfFirst gives -1 and the view holder lookup returns null.
        val horsSerie = filters.filtersAdapter.data.indexOfFirst { it.text == "Dossier Familial Hors-Série" }
        list.findViewHolderForAdapterPosition(horsSerie)!!.itemView.performClick()
        // Back returns to the search screen, which lists the results again under the new title
        // filter; the settle waits for the panel to be attached again with 4 results.
        activity.onBackPressedDispatcher.onBackPressed()
        AppStartTest.settle { searchScreen().articlesView?.let { it.isAttachedToWindow && it.currentViewState == 1 && it.articlesAdapter.data.size == 4 } == true }

        val rows = rows(searchScreen().articlesView!!)
        assertEquals(rows.joinToString("\n"), 4, rows.size)
        // Every remaining row carries the Hors-Série issue label.
        assertTrue(rows.toString(), rows.all { it.contains("Hors-Série n°") })
    }

    @Test
    fun aTextWithNoHitShowsTheSuggestions() {
        // The misspelt text matches no article, so the panel falls to the suggestions state.
        val panel = search("recetes")

        assertEquals(2, panel.currentViewState)
        assertEquals(View.VISIBLE, panel.mSuggestionsView.visibility)
        val suggestion = panel.mParentArticleSuggestionLayout.getChildAt(0) as TextView
        assertEquals("recettes", suggestion.text.toString())
        // A suggestion searches its text.
        suggestion.performClick()
        AppStartTest.settle { panel.currentViewState == 1 }
        // Six results for the suggested word: "Recettes d'automne" once in each of the six issues.
        assertEquals(6, panel.articlesAdapter.data.size)
    }

    @Test
    fun aTapOnAResultAsksForThatIssueAtThatPage() {
        // Each download start records the issue's mid and the reader page carried in the request
        // context.
        val asked = mutableListOf<Pair<String?, Int>>()
        val panel = search("automne")
        // A subscriber, whose rights cover the newest issue: the tap downloads it. Signed in as the
        // login screen does (the rights invalidated, then refreshed: the start's refresh has dated them).
        val dependencies = activity.ksApplication.dependencies
        // blockingAwait finishes the login on the test thread before the settle starts checking
        // Realm.
        LoginUseCase(dependencies.credentialsRepository, dependencies.memberRepository, dependencies.rightsRepository)
            .loginMemberV5("claire.martin@example.org", "Abonnee-2026").blockingAwait()
        // The tap only leads to a download once issue-df-1405 is stored with hasRight true, so the
        // test waits for the rights refresh to write it.
        AppStartTest.settle { Utils.getRealmInstance().where(KCIssue::class.java).equalTo("mid", "issue-df-1405").equalTo("hasRight", true).count() == 1L }
        // Only the start callback records anything; the other callbacks stay empty because the
        // test stops at the request.
        activity.kcContext.addListener(object : KCDownloadIssueReleaseOperation.ContextListener {
            override fun contextWillStartDownloadingIssueRelease(o: KCDownloadIssueReleaseOperation, issue: KCIssue?, r: KCIssueRelease?, c: RequestContext) {
                asked.add(issue?.mid to c.readerTargetPage)
            }
            override fun contextDidFinishDownloadingIssueRelease(o: KCDownloadIssueReleaseOperation, i: KCIssue?, r: KCIssueRelease?, c: RequestContext) {}
            override fun contextDidPauseDownloadingIssueRelease(o: KCDownloadIssueReleaseOperation, i: KCIssue?, r: KCIssueRelease?, c: RequestContext) {}
            override fun contextDidFailToDownloadIssueRelease(o: KCDownloadIssueReleaseOperation, i: KCIssue?, r: KCIssueRelease?, c: RequestContext) {}
            override fun contextDidProgressDownloadingIssueRelease(o: KCDownloadIssueReleaseOperation, i: KCIssue?, r: KCIssueRelease?, received: Long, total: Long, c: RequestContext) {}
        })
        // Called only to lay the list out, so a view holder exists at position 0.
        rows(panel)
        panel.articlesRecyclerView.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        AppStartTest.settle { asked.isNotEmpty() }

        // One request only: issue 1405 at page 3, where "Recettes d'automne" sits in that issue.
        assertEquals(listOf("issue-df-1405" to 3), asked)
    }
}
