/*
 * Exercises feed articles against the backend that AppStartTest starts once for the class: how
 * KCArticlesStore saves them, how AppActivity opens them by mid, and how the list and the article
 * pager react to saves and restores. openArticle waits for the start's feed refresh thread to end
 * before opening an article. enabled counts one feed's stored articles that are not disabled, and
 * the list test reads it before and after another thread's save.
 */
package com.evdarix.mlks.module.feed

import android.os.Looper
import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.app.AppActivity
import com.evdarix.app.AppStartTest
import com.evdarix.lib.mlkc.dependencies.stores.KCArticlesStore
import com.evdarix.lib.mlkc.model.feed.KCFeed
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.mlks.R
import com.evdarix.mlks.WebActivity
import com.evdarix.mlks.core.KSApplication
import com.evdarix.mlks.core.events.KSEvent
import com.evdarix.mlks.module.feed.article.ArticleFragment
import com.evdarix.mlks.module.feed.article.KSArticlePagerFragment
import io.realm.RealmRecyclerViewAdapter
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import kotlin.concurrent.thread

/** The feed articles: stored under their entry's id, their links open in the app, their list stays whole while saved. */
@RunWith(RobolectricTestRunner::class)
class FeedArticlesTest {

    companion object {
        @BeforeClass @JvmStatic
        fun start() = AppStartTest.startBackend()

        @AfterClass @JvmStatic
        fun stop() = AppStartTest.stopBackend()
    }

    /**
     * Feeds are named here by their rawContentUrl, as in "argent" and "droit"; disabled articles
     * are not counted.
     */
    private fun enabled(feed: String) = Utils.getRealmInstance().where(KCFeedArticle::class.java)
        .equalTo("feed.rawContentUrl", feed).equalTo("disabled", false).count()

    /**
     * Starts the app and opens a feed article by its mid. The start's feed refresh is awaited, as
     * a feed's articles are hidden while it saves them.
     */
    private fun openArticle(mid: String): AppActivity {
        val activity = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        val feeds = (activity.application as KSApplication).dependencies.feedsManager
        // refreshThread is read by reflection; while the field is null the comparison is false, so
        // the settle waits until the thread exists and has ended and the mid is stored.
        AppStartTest.settle { ReflectionHelpers.getField<Thread?>(feeds, "refreshThread")?.isAlive == false &&
                Utils.getRealmInstance().where(KCFeedArticle::class.java).equalTo("mid", mid).count() > 0 }
        activity.goToArticle(false, mid)
        return activity
    }

    @Test
    fun aLinkInAFeedArticleOpensTheWebPage() {
        // The entry's id is the article's mid, which deep links and stats use.
        val activity = openArticle("art-9001")
        AppStartTest.settle { activity.findViewById<WebView>(R.id.screen_article_fragment_webview) != null }
        val webView = activity.findViewById<WebView>(R.id.screen_article_fragment_webview)

        val link = "https://www.magazine.example/argent/livret-a-janvier"
        @Suppress("DEPRECATION")
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, link))
        // Reads started intents until none remain and keeps the last, so activities started
        // earlier do not hide the web page's; last throws if none was started.
        val page = generateSequence { shadowOf(activity).nextStartedActivity }.last()
        assertEquals(WebActivity::class.java.name, page.component!!.className)
        assertEquals(link, page.getStringExtra("URL"))
    }

    @Test
    fun theArticleListTakesAnotherThreadsSaveOnTheMainLooper() {
        val activity = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        AppStartTest.settle { activity.findViewById<View>(R.id.skipButton) != null }
        activity.findViewById<View>(R.id.skipButton).performClick()
        // Waits for two enabled articles in argent, one in droit and a non-empty bound list, so
        // the save below changes a populated list.
        AppStartTest.settle { enabled("argent") == 2L && enabled("droit") == 1L &&
                (activity.findViewById<RecyclerView>(R.id.feed_articles_list)?.adapter?.itemCount ?: 0) > 0 }
        val list = activity.findViewById<RecyclerView>(R.id.feed_articles_list)
        @Suppress("UNCHECKED_CAST")
        val feed = (list.adapter as RealmRecyclerViewAdapter<KCFeedArticle, *>).data!![0].feed!!
        val shown = list.adapter!!.itemCount

        // Saving an empty list disables the feed's articles, in the store's own transactions.
        thread { KCArticlesStore().saveArticles(KCFeed().apply { mid = feed.mid }, emptyList()) }.join()
        assertEquals(0L, enabled(feed.rawContentUrl!!))
        assertEquals(shown, list.adapter!!.itemCount)

        shadowOf(Looper.getMainLooper()).idle()
        // Idling the looper delivers the change to the adapter, and the list empties.
        assertEquals(0, list.adapter!!.itemCount)
    }

    @Test
    fun anArticleWithoutIdIsSavedBesideAnotherFeedlessArticle() {
        val store = KCArticlesStore()
        // Neither article has a mid or a feed; the second save must not replace the first, and
        // each is found afterwards by its title.
        store.saveArticle(null, KCFeedArticle().apply { title = "Épargne : le livret A" })
        store.saveArticle(null, KCFeedArticle().apply { title = "Droit : le bail" })
        assertEquals("Épargne : le livret A", store.getArticleFromTitle("Épargne : le livret A")?.title)
        assertEquals("Droit : le bail", store.getArticleFromTitle("Droit : le bail")?.title)
    }

    @Test
    fun anArticleThatIsNotStoredGoesBackToTheScreenBelow() {
        val activity = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        AppStartTest.settle { activity.findViewById<View>(R.id.skipButton) != null }
        val fragments = activity.supportFragmentManager
        val below = fragments.findFragmentById(R.id.ks_root_container)
        val depth = fragments.backStackEntryCount
        // An unknown mid must leave both the back stack depth and the root fragment as they were.
        activity.goToArticle(false, "no-such-article")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(depth, fragments.backStackEntryCount)
        assertSame(below, fragments.findFragmentById(R.id.ks_root_container))
    }

    @Test
    fun anArticleWithoutAFeedIsShared() {
        // Stored with a mid and a title only, its feed left null.
        Utils.getRealmInstance().executeTransaction { it.copyToRealmOrUpdate(KCFeedArticle().apply { mid = "art-no-feed"; title = "Sans rubrique" }) }
        val activity = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        val events = mutableListOf<KSEvent>()
        activity.kSEvents.subscribe { events.add(it) }
        activity.goToArticle(false, "art-no-feed")
        val fragment = { activity.supportFragmentManager.findFragmentById(R.id.ks_root_container) as? ArticleFragment }
        // Waits for the fragment's share menu item, then clicks it through the activity's menu.
        AppStartTest.settle { fragment()?.shareItem != null }
        shadowOf(activity).clickMenuItem(fragment()!!.shareItem!!.itemId)
        val shared = events.last { it.event == KSEvent.Event.RSS_FEED_ARTICLE_SHARE }
        // The share event carries the article under the "KCFeedArticle" key of its infos.
        assertEquals("art-no-feed", (shared.infos["KCFeedArticle"] as KCFeedArticle).mid)
    }

    @Test
    fun aRestoredArticlePagerShowsTheSamePages() {
        val activity = openArticle("art-9002")
        val fragments = activity.supportFragmentManager
        val pager = { fragments.findFragmentById(R.id.ks_root_container) as? KSArticlePagerFragment }
        // A current item above 0 shows the pager has moved past its first page to the requested
        // article.
        AppStartTest.settle { (pager()?.viewPager?.currentItem ?: 0) > 0 }
        val shown = pager()!!.adapter.count
        val current = pager()!!.viewPager.currentItem

        // The pager rebuilt from its saved state, as after a rotation: its onCreate gets a bundle.
        val restored = KSArticlePagerFragment.newInstance(pager()!!.requireArguments().getString(KSArticlePagerFragment.EXTRA_FEED_MID)!!, "art-9002")
        restored.setInitialSavedState(fragments.saveFragmentInstanceState(pager()!!))
        fragments.beginTransaction().replace(R.id.ks_root_container, restored).commitNow()
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(restored, pager())
        assertEquals(shown, restored.adapter.count)
        assertEquals(current, restored.viewPager.currentItem)
    }
}
