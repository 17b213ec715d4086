/*
 * Starts AppActivity under Robolectric against the backend started once for the class, and waits
 * for the application's own refresh to store the catalogue in Realm before checking screens.
 * awaitCatalogue is the shared gate: it first waits for refreshRepository.lastRefreshDate to be
 * set, then for a condition on the stored objects that each test supplies. Screens are reached
 * from the bottom navigation, through a deep link built on LINK, or by setting a root fragment.
 * They are inspected by walking the view tree with views, all and texts. Tests that edit Realm
 * objects directly (title positions, favourites) undo the edit in a finally block, so later tests
 * see the stored catalogue as the refresh left it.
 */
package com.evdarix.mlks.module.kiosk

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.evdarix.app.AppActivity
import com.evdarix.app.AppStartTest
import com.evdarix.lib.mlkc.model.KCCategory
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCTerm
import com.evdarix.lib.mlkc.model.KCTitle
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.mlks.R
import com.evdarix.mlks.core.KSApplication
import com.evdarix.mlks.module.kiosk.catalog.KSKioskCatalogFragment
import com.evdarix.mlks.module.kiosk.catalog.KSKioskCategoryDetailFragment
import com.evdarix.mlks.module.kiosk.catalog.views.KSKioskCatalogFavoriteView
import com.evdarix.mlks.module.kiosk.search.SearchFragment
import com.evdarix.mlks.module.login.usecase.LoginUseCase
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The app's own refresh, from the start, brings the stand-in's catalogue, rights, terms and categories. */
@RunWith(RobolectricTestRunner::class)
class KioskRefreshTest {

    /**
     * The backend is started once before any test of the class runs and stopped after the last
     * one, so every test here talks to the same instance.
     */
    companion object {
        @BeforeClass @JvmStatic
        fun start() = AppStartTest.startBackend()

        @AfterClass @JvmStatic
        fun stop() = AppStartTest.stopBackend()

        /**
         * The base catalog deep link. Tests append "issue/", "title/" or "category/" followed by a
         * mid.
         */
        private const val LINK = "evdarix+dossierfamilialmagazine://catalog/"
    }

    /**
     * Pre-order, depth-first: the view comes first, then each child's subtree in child-index
     * order, and a view that is not a ViewGroup yields only itself. For example, a layout holding
     * a TextView and a FrameLayout that wraps a Button gives [layout, TextView, FrameLayout,
     * Button]. first() on the result therefore picks the outermost, earliest match.
     */
    private fun View.views(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).views() } } ?: emptyList())

    /**
     * reified lets filterIsInstance check T at runtime. Subclasses match too, so texts also
     * returns Buttons and EditTexts, since both extend TextView.
     */
    private inline fun <reified T : View> View.all(): List<T> = views().filterIsInstance<T>()

    private fun View.texts(): List<TextView> = all()

    /**
     * Returns null while no issue with that mid is stored, which is why the awaitCatalogue
     * conditions use ?. on it.
     */
    private fun issue(mid: String) = Utils.getRealmInstance().where(KCIssue::class.java).equalTo("mid", mid).findFirst()

    /** Waits for the app's own refresh of the catalogue, then for what it stores. */
    private fun awaitCatalogue(until: () -> Boolean) {
        // A non-null lastRefreshDate is the sign that the refresh has run at least once. Only
        // after that is the caller's condition on stored data waited for.
        AppStartTest.settle { (RuntimeEnvironment.getApplication() as KSApplication).dependencies.refreshRepository.lastRefreshDate != null }
        AppStartTest.settle(until)
    }

    /**
     * The link travels as the data of an ACTION_VIEW intent given to the activity at creation, so
     * the activity routes it during setup.
     */
    private fun open(link: String) = Robolectric.buildActivity(AppActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()

    @Test
    fun fromTheStartTheKioskFillsFromTheCatalogue() {
        val activity = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        // Realm's count returns a Long, hence 2L; the catalogue holds two titles.
        awaitCatalogue { Utils.getRealmInstance().where(KCTitle::class.java).count() == 2L }
        val bottom = activity.findViewById<BottomNavigationView>(R.id.ks_root_bottom_navigation)
        // The kiosk item is found by its title text rather than by its position in the bar.
        val kiosk = (0 until bottom.menu.size()).first { bottom.menu.getItem(it).title == activity.getString(R.string.home_menu_kiosk) }
        bottom.selectedItemId = bottom.menu.getItem(kiosk).itemId
        val root = activity.findViewById<View>(R.id.ks_root_container)
        // The kiosk content appears after the tab is selected, so the test waits for the issue
        // label before reading all the texts.
        AppStartTest.settle { root.texts().any { it.text.contains("n°1405") } }
        val texts = root.texts().map { it.text.toString() }
        assertTrue(texts.toString(), texts.containsAll(listOf("Dossier Familial", "Dossier Familial Hors-Série", "Dossier Familial n°1405")))
    }

    @Test
    fun aFreeIssueDownloadsInstallsAndItsButtonTurnsToRead() {
        AppStartTest.mountStorage()
        // The free issue counts as owned as soon as the catalogue is stored, without any sign-in.
        awaitCatalogue { issue("issue-df-1402")?.let { KCIssue.getStatus(it) == KCIssue.Status.OWNED } == true }
        val activity = open(LINK + "issue/issue-df-1402")
        val root = activity.findViewById<View>(R.id.ks_root_container)
        val download = activity.getString(R.string.ks_kiosk_issue_action_download)
        val read = activity.getString(R.string.ks_kiosk_issue_action_read)
        AppStartTest.settle { root.texts().any { it.text == download } }
        root.texts().first { it.text == download }.performClick()
        // The install starts 100 ms after the download: the host's clock moves as a device's does.
        val end = System.currentTimeMillis() + 20_000
        while (root.texts().none { it.text == read } && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
        // isShown also requires every ancestor to be visible, so a read label that exists but is
        // hidden still fails.
        assertTrue(root.texts().map { it.text }.toString(), root.texts().any { it.text == read && it.isShown })
    }

    @Test
    fun aSubscribersIssueShowsAsOwnedAndTheTermsAreStored() {
        awaitCatalogue { issue("issue-df-1405") != null }
        // Signing in as the login screen does: credentials, then the member and the rights.
        val dependencies = (RuntimeEnvironment.getApplication() as KSApplication).dependencies
        // Built from the same three repositories the application holds. blockingAwait blocks until
        // the Completable completes and rethrows its error if it fails.
        LoginUseCase(dependencies.credentialsRepository, dependencies.memberRepository, dependencies.rightsRepository)
            .loginMemberV5("claire.martin@example.org", "Abonnee-2026").blockingAwait()
        // The rights stored at sign-in are what turn the paid issue's status to OWNED.
        AppStartTest.settle { KCIssue.getStatus(issue("issue-df-1405")!!) == KCIssue.Status.OWNED }
        val activity = open(LINK + "issue/issue-df-1405")
        val root = activity.findViewById<View>(R.id.ks_root_container)
        AppStartTest.settle { root.texts().any { it.text == activity.getString(R.string.ks_kiosk_issue_action_download) } }
        assertTrue(root.texts().any { it.text == activity.getString(R.string.ks_kiosk_issue_action_download) && it.isShown })
        // Only terms flagged available are compared. containsAll allows other available terms as
        // well.
        val terms = Utils.getRealmInstance().where(KCTerm::class.java).equalTo("isAvailable", true).findAll().map { it.name }
        assertTrue(terms.toString(), terms.containsAll(listOf("Dossier Familial : abonnement 12 mois", "Dossier Familial : abonnement 1 mois")))
        // Signs the member out again, so the stored member and rights are cleared before the test
        // ends.
        dependencies.loginRepository.logout().blockingAwait()
    }

    @Test
    fun titleAndCategoryDeepLinksOpenTheirScreens() {
        awaitCatalogue {
            // Waits until the category lists both titles, so the category screen has its titles
            // when its link opens it.
            Utils.getRealmInstance().where(KCCategory::class.java).equalTo("mid", "category-guides").findFirst()?.titles?.size == 2
        }
        // Each link builds its own activity. The fragment left in the root container shows which
        // screen the link routed to.
        val title = open(LINK + "title/title-dfhs")
        AppStartTest.settle { title.supportFragmentManager.findFragmentById(R.id.ks_root_container) is KSTitlePagerFragment }
        assertTrue(title.supportFragmentManager.findFragmentById(R.id.ks_root_container) is KSTitlePagerFragment)
        val category = open(LINK + "category/category-guides")
        AppStartTest.settle { category.supportFragmentManager.findFragmentById(R.id.ks_root_container) is KSKioskCategoryDetailFragment }
        assertTrue(category.supportFragmentManager.findFragmentById(R.id.ks_root_container) is KSKioskCategoryDetailFragment)
    }

    @Test
    fun theKioskSearchButtonOpensTheTitleSearchWithReadableRows() {
        // The bare catalog link, with no path after catalog.
        val activity = open("evdarix+dossierfamilialmagazine://catalog")
        awaitCatalogue { Utils.getRealmInstance().where(KCTitle::class.java).count() == 2L }
        AppStartTest.settle { activity.findViewById<View>(R.id.floatingButton) != null }
        activity.findViewById<View>(R.id.floatingButton).performClick()
        val fragments = activity.supportFragmentManager
        // The search fragment is looked up by a tag equal to its class name.
        AppStartTest.settle { fragments.findFragmentByTag(SearchFragment::class.java.name)?.view != null }
        val search = fragments.findFragmentByTag(SearchFragment::class.java.name)!!.requireView()
        // The query "hors" matches only the title with mid title-dfhs, so exactly one row is
        // expected; the capitalised title must still match it.
        search.findViewById<EditText>(R.id.editText).setText("hors")
        AppStartTest.settle { search.findViewById<RecyclerView>(R.id.recyclerView).childCount == 1 }
        val row = search.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0).findViewById<TextView>(R.id.kc_title_text)
        assertEquals("Dossier Familial Hors-Série", row.text.toString())
        // The row's text colour must differ from the search background's colour. The cast assumes
        // that background is a plain ColorDrawable.
        assertNotEquals((search.background as ColorDrawable).color, row.currentTextColor)
    }

    /** The kiosk's pager of every catalogue title, opened from the bottom bar once both titles are stored (so its tabs show). */
    private fun openKioskPager(onViewCreated: (View) -> Unit = {}): ViewPager {
        val activity = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        // Waits until both titles are in the catalogue, so the pager has two pages and its tabs.
        awaitCatalogue { Utils.getRealmInstance().where(KCTitle::class.java).equalTo("inCatalog", true).count() == 2L }
        // Registered before the kiosk tab is selected, so the pager screen's first view creation
        // is caught. true also reports fragments held by child fragment managers.
        activity.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
                if (f is KSTitlePagerFragment) onViewCreated(v)
            }
        }, true)
        val bottom = activity.findViewById<BottomNavigationView>(R.id.ks_root_bottom_navigation)
        val kiosk = (0 until bottom.menu.size()).first { bottom.menu.getItem(it).title == activity.getString(R.string.home_menu_kiosk) }
        bottom.selectedItemId = bottom.menu.getItem(kiosk).itemId
        val root = activity.findViewById<View>(R.id.ks_root_container)
        // Requires both an adapter count of 2 and two attached page views, not only the adapter's
        // count.
        AppStartTest.settle { root.all<ViewPager>().any { (it.adapter?.count ?: 0) == 2 && it.childCount == 2 } }
        // Returns the first pager in tree order with two pages, skipping any nested pager with
        // another count.
        return root.all<ViewPager>().first { it.adapter?.count == 2 }
    }

    @Test
    fun theKioskPagerSitsUnderItsTabsFromTheFirstLayout() {
        // Where the pager and the header (tabs, as there are two titles) stand when the pager's
        // screen is first laid out.
        var first: Pair<Float, Float>? = null
        // The layout listener is added as soon as the pager screen's view exists, so it sees that
        // view's first layout.
        openKioskPager { view ->
            view.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                val tabs = view.all<TabLayout>().first()
                val header = tabs.parent as View
                // Only the first layout is recorded. y is relative to the parent, so with a header
                // at y 0 and 48 px high, the pager is expected at y 48.
                if (first == null) first = view.all<ViewPager>().first().y to header.y + header.height
            }
        }
        val (pagerY, headerBottom) = first!!
        // A positive header bottom rules out both values being 0 because nothing was measured yet.
        assertTrue(headerBottom.toString(), headerBottom > 0)
        assertEquals(headerBottom, pagerY)
    }

    /** The texts of the pager's page on screen. */
    private fun ViewPager.shownTexts() =
        (0 until childCount).map { getChildAt(it) }.filter { it.left == scrollX }.flatMap { it.texts() }.map { it.text.toString() }

    /**
     * Writes inside a Realm transaction. !! fails the test if no title has that mid.
     */
    private fun position(mid: String, position: Int) = Utils.getRealmInstance().executeTransaction {
        it.where(KCTitle::class.java).equalTo("mid", mid).findFirst()!!.position = position
    }

    @Test
    fun theKioskPagerShowsTheTitlesInTheirNewOrderAfterTheNextTick() {
        val pager = openKioskPager()
        AppStartTest.settle { pager.shownTexts().any { it.contains("n°1405") } }
        // The two titles swap places; the pager takes the change on its next 5 s tick.
        position("title-dfhs", 0)
        position("title-df", 1)
        try {
            AppStartTest.settle { pager.shownTexts().any { it.contains("Hors-Série n°41") } }
            assertTrue(pager.shownTexts().toString(), pager.shownTexts().any { it.contains("Hors-Série n°41") })
        } finally {
            position("title-df", 0)
            position("title-dfhs", 1)
        }
    }

    /**
     * Same transaction pattern as position, here for the favourite flag.
     */
    private fun favorite(mid: String, isFavorite: Boolean) = Utils.getRealmInstance().executeTransaction {
        it.where(KCTitle::class.java).equalTo("mid", mid).findFirst()!!.setIsFavorite(isFavorite)
    }

    @Test
    fun aFavouritesPagerStillShowsOnlyTheFavouritesWhenTheActivityIsRecreated() {
        val controller = Robolectric.buildActivity(AppActivity::class.java).setup()
        awaitCatalogue { Utils.getRealmInstance().where(KCTitle::class.java).equalTo("inCatalog", true).count() == 2L }
        // Only title-dfhs is marked as a favourite, so the favourites pager should list that title
        // alone.
        favorite("title-dfhs", true)
        try {
            // The catalogue's favourites row opens the favourites' pager on the title tapped.
            controller.get().setRootFragment(KSKioskCatalogFragment())
            // Looked up again on each call, since the catalogue's views can be replaced while the
            // test waits.
            val cell = { controller.get().findViewById<View>(R.id.ks_root_container).all<KSKioskCatalogFavoriteView>()
                .flatMap { it.texts() }.firstOrNull { it.text == "Dossier Familial Hors-Série" } }
            AppStartTest.settle { cell() != null }
            cell()!!.performClick()
            // Returns null until the pager screen, its ViewPager and its adapter all exist;
            // otherwise returns the page titles in adapter order.
            val titles = { (controller.get().supportFragmentManager.findFragmentById(R.id.ks_root_container) as? KSTitlePagerFragment)
                ?.view?.all<ViewPager>()?.firstOrNull()?.adapter?.let { a -> (0 until a.count).map { a.getPageTitle(it).toString() } } }
            AppStartTest.settle { titles() == listOf("Dossier Familial Hors-Série") }
            assertEquals(listOf("Dossier Familial Hors-Série"), titles())
            controller.recreate()
            // Waits only for the rebuilt pager to exist; the next line checks that it still lists
            // only the favourite.
            AppStartTest.settle { titles() != null }
            assertEquals(listOf("Dossier Familial Hors-Série"), titles())
        } finally {
            // Clears the favourite even if an assertion failed, so other tests see no favourites.
            favorite("title-dfhs", false)
        }
    }
}
