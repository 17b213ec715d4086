/*
 * Opens feed articles through goToArticleWithLoading, which loads an article by its mid before
 * showing it, against the backend started once for the class. One test picks a stored article and
 * checks that the pager lands on it and that an RSS_FEED_ARTICLE event carries it. The other asks
 * for a mid that is not stored and checks that the not-found message shows with its button hidden.
 */
package com.evdarix.mlks.module.feed.article

import android.view.View
import android.widget.TextView
import com.evdarix.app.AppActivity
import com.evdarix.app.AppStartTest
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.mlks.R
import com.evdarix.mlks.core.events.KSEvent
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A feed article asked by its mid (as a deep link does) loads, then opens in its feed's pager. */
@RunWith(RobolectricTestRunner::class)
class ArticleOpeningTest {

    companion object {
        @BeforeClass @JvmStatic
        fun start() = AppStartTest.startBackend()

        @AfterClass @JvmStatic
        fun stop() = AppStartTest.stopBackend()
    }

    @Test
    fun theLoaderOpensTheArticleInItsFeedsPager() {
        // Articles another test left (some disabled) go first: the start's feeds fetch stores them anew.
        Utils.getRealmInstance().executeTransaction { it.where(KCFeedArticle::class.java).findAll().deleteAllFromRealm() }
        val activity = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        // More than one article is needed, as the test takes the one at index 1.
        AppStartTest.settle { Utils.getRealmInstance().where(KCFeedArticle::class.java).count() > 1 }
        val article = Utils.getRealmInstance().where(KCFeedArticle::class.java).findAll()[1]!!
        val events = mutableListOf<KSEvent>()
        // Subscribed before the open, so the event the open sends is caught.
        activity.kSEvents.subscribe { events.add(it) }

        activity.goToArticleWithLoading(false, article.mid)
        AppStartTest.settle { activity.supportFragmentManager.fragments.any { it is KSArticlePagerFragment } }

        val pager = activity.supportFragmentManager.fragments.filterIsInstance<KSArticlePagerFragment>().single()
        // The pager's current page must be the requested article, not just any article of its
        // feed.
        assertEquals(article.mid, pager.articles[pager.viewPager.currentItem].mid)
        assertEquals(article.mid, (events.last { it.event == KSEvent.Event.RSS_FEED_ARTICLE }.infos["KCFeedArticle"] as KCFeedArticle).mid)
    }

    @Test
    fun anUnknownArticleShowsTheError() {
        val activity = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        activity.goToArticleWithLoading(false, "no-such-article")
        AppStartTest.settle { activity.findViewById<View>(R.id.article_loading_error_message_text_view)?.visibility == View.VISIBLE }

        assertEquals(activity.getString(R.string.article_loading_error_not_found_message),
                activity.findViewById<TextView>(R.id.article_loading_error_message_text_view).text.toString())
        // For an article that is not found, the error button stays hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.article_loading_error_message_button).visibility)
    }
}
