/*
 * Shows one feed's enabled articles, newest first, in a swipeable pager, and announces each
 * article the user lands on as an event on the root activity's event stream. Articles are read
 * from Realm once in onCreate as detached copies. They are handed to the pager adapter when the
 * view is built, and the view setup then jumps to the requested article. The Realm instance lives
 * from onCreate to onDestroy.
 */
package com.evdarix.mlks.module.feed.article

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import com.evdarix.lib.mlkc.model.feed.KCFeed
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.mlks.R
import com.evdarix.mlks.core.events.KSEvent
import com.evdarix.mlks.module.base.KSFragment
import io.realm.Realm
import io.realm.Sort

class KSArticlePagerFragment : KSFragment(), ViewPager.OnPageChangeListener {

    /**
     * Page positions index straight into this list, so it must stay the same list the adapter was
     * given.
     */
    lateinit var articles: List<KCFeedArticle>
    lateinit var viewPager: ViewPager
    lateinit var adapter: ArticlePagerAdapter

    /**
     * Opened in onCreate and closed in onDestroy; the isInitialized check there covers a fragment
     * whose onCreate never opened it.
     */
    lateinit var realm: Realm

    companion object {
        val EXTRA_FEED_MID = "EXTRA_FEED_MID"
        val EXTRA_SELECTED_ARTICLE_MID = "EXTRA_SELECTED_ARTICLE_MID"

        /**
         * Both ids travel in the arguments bundle, so they are still there when the system
         * recreates the fragment.
         */
        fun newInstance(feedMid: String, selectedArticleMid: String): KSArticlePagerFragment {
            val fragment = KSArticlePagerFragment()
            val args = Bundle()
            args.putString(EXTRA_FEED_MID, feedMid)
            args.putString(EXTRA_SELECTED_ARTICLE_MID, selectedArticleMid)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loading also runs on a restore: the arguments still name the feed.
        realm = Utils.getRealmInstance()

        val feedMid = arguments?.getString(EXTRA_FEED_MID)
        // copyFromRealm returns unmanaged objects, so the list stays readable after the Realm is
        // closed. A null feedMid matches no articles, which gives an empty pager.
        articles = realm.copyFromRealm(realm.where(KCFeedArticle::class.java)
                .equalTo("feed.mid", feedMid)
                .equalTo("disabled", false)
                .findAll()
                .sort("publicationDate", Sort.DESCENDING))

        // The title only changes when the feed is found and the fragment is attached to an
        // activity.
        val feed = realm.where(KCFeed::class.java).equalTo("mid", feedMid).findFirst()
        val activity = activity
        if (feed != null && activity != null) {
            activity.title = feed.title
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // When no view is returned, Android skips onViewCreated for this fragment.
        if (mRootActivity == null) return null

        val view = inflater.inflate(R.layout.feed_article_pager, container, false)

        viewPager = view.findViewById(R.id.pager)
        adapter = ArticlePagerAdapter(childFragmentManager, articles)

        viewPager.adapter = adapter
        viewPager.addOnPageChangeListener(this)

        return view
    }

    override fun onDestroy() {
        if (::realm.isInitialized) realm.close()

        super.onDestroy()
    }

    override fun onDestroyView() {
        // Detaches this fragment so the old pager stops reporting page changes to it.
        viewPager.removeOnPageChangeListener(this)
        adapter.clear()

        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val selectedArticleMid = arguments?.getString(EXTRA_SELECTED_ARTICLE_MID)

        if (selectedArticleMid != null) {
            // An id that is not in the list, such as a disabled article, leaves the pager on page
            // 0 and publishes nothing.
            val selectedArticle = articles.firstOrNull { it.mid == selectedArticleMid }

            if (selectedArticle != null) {
                // If the selected article is at index 3, setCurrentItem(3) moves the pager and
                // triggers onPageSelected(3) itself. At index 0 the pager is already there and
                // fires no selection, so onPageSelected(0) is called by hand to still announce the
                // first article.
                if (articles.indexOf(selectedArticle) > 0) {
                    viewPager.setCurrentItem(articles.indexOf(selectedArticle), false)
                } else {
                    onPageSelected(0)
                }
            }
        }
    }

    /**
     * Articles that are null or have no feed are dropped silently. The event carries the article
     * and its feed under class-name keys.
     */
    fun publishArticleEvent(article: KCFeedArticle?) {
        if (article == null) return
        val feed = article.feed ?: return

        val meta = HashMap<String, Any>(2)
        meta["KCFeedArticle"] = article
        meta["KCFeed"] = feed
        rootActivity.kSEvents.onNext(KSEvent(KSEvent.Event.RSS_FEED_ARTICLE, meta))
    }

    // OnPageChangeListener implementation :

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    /**
     * Also called directly from onViewCreated for the first page.
     */
    override fun onPageSelected(position: Int) {
        publishArticleEvent(articles[position])
    }

    override fun onPageScrollStateChanged(state: Int) {}
}
