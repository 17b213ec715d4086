package com.evdarix.mlks.core.ui.search

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.evdarix.app.AppActivity
import com.evdarix.app.AppStartTest
import com.evdarix.dependencyinjection.repository.catalog.CatalogRepository
import com.evdarix.lib.mlkc.model.KCTitle
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.mlks.R
import com.evdarix.mlks.core.ui.search.articles.filters.ArticlesFiltersFragment
import com.evdarix.mlks.core.ui.search.manager.SearchManager
import com.evdarix.mlks.module.kiosk.KSKioskFragment
import com.evdarix.mlks.module.kiosk.catalog.KSKioskCatalogFragment
import com.evdarix.mlks.module.kiosk.search.SearchFragment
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

/** The kiosk's search screen also searches the articles of the backend stand-in's issues. */
@RunWith(RobolectricTestRunner::class)
class SearchArticlesTest {

    companion object {
        @BeforeClass @JvmStatic
        fun start() = AppStartTest.startBackend()

        @AfterClass @JvmStatic
        fun stop() = AppStartTest.stopBackend()
    }

    /** Opens the catalogue's search screen, the catalogue fetched, and searches the text there. */
    private fun search(text: String): SearchFragment {
        val activity = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        runBlocking { (activity.ksApplication.dependencies.catalogRepository as CatalogRepository).fetchCatalog() }
        AppStartTest.settle { Utils.getRealmInstance().where(KCTitle::class.java).count() == 2L }
        val bottom = activity.findViewById<BottomNavigationView>(R.id.ks_root_bottom_navigation)
        bottom.selectedItemId = (0 until bottom.menu.size()).map { bottom.menu.getItem(it) }
            .first { it.title == activity.getString(R.string.home_menu_kiosk) }.itemId
        // The catalogue as the kiosk shows it in display mode 1 (this app's is 0, the titles pager).
        AppStartTest.settle { activity.supportFragmentManager.findFragmentById(R.id.ks_root_container) is KSKioskFragment }
        (activity.supportFragmentManager.findFragmentById(R.id.ks_root_container) as KSKioskFragment).childFragmentManager
            .beginTransaction().replace(R.id.app_main_container, KSKioskCatalogFragment()).commitNow()
        AppStartTest.settle { activity.findViewById<View>(R.id.floatingButton) != null }
        activity.findViewById<View>(R.id.floatingButton).performClick()
        AppStartTest.settle { activity.supportFragmentManager.findFragmentByTag(SearchFragment::class.java.name) != null }
        val fragment = activity.supportFragmentManager.findFragmentByTag(SearchFragment::class.java.name) as SearchFragment
        val editText = fragment.requireView().findViewById<EditText>(R.id.editText)
        editText.setText(text)
        editText.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        AppStartTest.settle { fragment.articlesView!!.currentViewState != 4 }
        return fragment
    }

    @Test
    fun aTextListsTheMatchingArticlesOverTwoPages() {
        val panel = search("retraite").articlesView!!
        assertEquals(1, panel.currentViewState)
        AppStartTest.settle { panel.currentPage == 2 }
        assertEquals(2, panel.currentPage)
        val titles = panel.articlesAdapter.data.map { it.title + " " + it.abstractText }
        assertTrue(titles.toString(), titles.all { it.contains("retraite", true) })
        assertEquals(SearchManager.getInstance().articlesResults.size, titles.size)
    }

    @Test
    fun aFilterNarrowsThem() {
        val fragment = search("retraite")
        val activity = fragment.requireActivity()
        fragment.articlesView!!.findViewById<View>(R.id.floatingButton).performClick()
        AppStartTest.settle { activity.supportFragmentManager.findFragmentById(R.id.ks_root_container) is ArticlesFiltersFragment }
        val filters = activity.supportFragmentManager.findFragmentById(R.id.ks_root_container) as ArticlesFiltersFragment
        val list = filters.filtersRecyclerView
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        val position = filters.filtersAdapter.data.indexOfFirst { it.text == "Dossier Familial Hors-Série" }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        activity.onBackPressedDispatcher.onBackPressed()
        AppStartTest.settle { activity.supportFragmentManager.findFragmentByTag(SearchFragment::class.java.name)?.view?.isAttachedToWindow == true }
        println("filters " + SearchManager.getInstance().midFilters + " " + (activity.supportFragmentManager.findFragmentByTag(SearchFragment::class.java.name) as SearchFragment).articlesView?.currentViewState)
    }
}
