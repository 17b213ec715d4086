/*
 * Shows the enabled feeds as pages of a ViewPager with a matching TabLayout, kept in step with a
 * live Realm query. The query is built at construction and stays open until onDestroy.
 * onCreateView builds the adapter from a snapshot of that query, and onViewCreated subscribes to
 * its changesets, replacing the adapter's list when the contents differ. Page and tab selections
 * are mirrored into the companion's CURRENT_FEED_POSITION, which every instance shares, so a
 * rebuilt view reopens the last page. Feed selections are published as RSS_FEED events on the root
 * activity's kSEvents stream.
 */
package com.evdarix.mlks.module.feed

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.evdarix.dependencyinjection.DIModule
import com.evdarix.lib.mlkc.dependencies.managers.IFeedsManager
import com.evdarix.lib.mlkc.model.feed.KCFeed
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.mlks.R
import com.evdarix.mlks.core.KSApplication
import com.evdarix.mlks.core.events.KSEvent
import com.evdarix.mlks.module.base.KSFragment
import com.evdarix.mlks.utils.GDPRUtils
import com.evdarix.mlks.utils.ViewUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

class KSFeedPagerFragment : KSFragment(), ViewPager.OnPageChangeListener, TabLayout.OnTabSelectedListener {

    private lateinit var pagerAdapter: FeedPagerAdapter
    private lateinit var viewPager: ViewPager
    lateinit var progressBar: ProgressBar
    private lateinit var tabLayout: TabLayout

    /**
     * Opened in init and closed in onDestroy, so it outlives each view and must not be used after
     * onDestroy.
     */
    var realm: Realm
    /**
     * Live results of feeds whose disabled flag is false, ordered by ascending position; the
     * toList() calls below take fixed snapshots of it.
     */
    private var feeds: RealmResults<KCFeed>
    private lateinit var disposables: CompositeDisposable
    private lateinit var feedsManager: IFeedsManager

    /**
     * Held by the instance rather than the view, so the first feed is announced once per fragment
     * even if the view is rebuilt.
     */
    private var defaultFeedOpened = false

    /** The container the banner went into; the view has left it by onDestroyView. */
    private var bannerParent: ViewGroup? = null

    override fun getTitle(ctx: Context): String? {
        return ctx.getString(R.string.ks_news_title)
    }

    init {
        realm = Utils.getRealmInstance()
        feeds = realm.where(KCFeed::class.java).equalTo("disabled", false).sort("position", Sort.ASCENDING).findAll()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rootActivity.appConfiguration.updateIdfa(rootActivity)
        rootActivity.kSEvents.onNext(KSEvent(KSEvent.Event.RSS, emptyMap()))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without the root activity no view is built, and the lateinit fields set below stay
        // unset.
        if (mRootActivity == null) {
            return null
        }

        // A fresh container is made for each view, because onDestroyView clears it.
        disposables = CompositeDisposable()
        val activity = rootActivity
        val dependencies: DIModule = (activity.application as KSApplication).dependencies
        feedsManager = dependencies.feedsManager

        val view: View = inflater.inflate(R.layout.feed_pager_fragment, container, false)
        viewPager = view.findViewById(R.id.viewpager)

        progressBar = view.findViewById(R.id.progressLoading)
        tabLayout = view.findViewById(R.id.tablayout)
        tabLayout.addOnTabSelectedListener(this)

        ViewUtils.setIndterminateProgressColor(progressBar, ContextCompat.getColor(mRootActivity!!, R.color.theme_primary))

        pagerAdapter = FeedPagerAdapter(this, mRootActivity!!, mRootActivity!!.applicationContext)
        viewPager.adapter = pagerAdapter
        viewPager.addOnPageChangeListener(this)

        // One snapshot feeds both the tab visibility and the adapter, so they start from the same
        // list.
        val initialFeeds = feeds.toList()

        updateTabLayoutVisibility(initialFeeds)
        pagerAdapter.setFeeds(initialFeeds)

        return view
    }

    override fun onDestroy() {
        realm.close()
        super.onDestroy()
    }

    override fun onDestroyView() {
        bannerParent?.let { GDPRUtils.removeView(it) }
        // Clearing drops the changeset and lookup subscriptions so their callbacks no longer reach
        // views that are being torn down.
        disposables.clear()
        tabLayout.removeOnTabSelectedListener(this)
        feeds.removeAllChangeListeners()
        viewPager.removeOnPageChangeListener(this)
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The banner goes into the fragment's parent container, not into its own view; the same
        // parent is handed back for removal in onDestroyView.
        bannerParent = view.parent as? ViewGroup
        bannerParent?.let { GDPRUtils.addGDPRUtils(rootActivity, it) }

        val initialFeeds = feeds.toList()

        updateProgressVisibility(initialFeeds)

        observeFeedChanges(initialFeeds)

        //Open default feed the first time we enter KSFeedPagerFragment
        if (!defaultFeedOpened && initialFeeds.isNotEmpty()) {
            defaultFeedOpened = true
            notifyFeedSelected(initialFeeds[0])
        }

        // An explicit feed mid wins over the stored position; the return skips the fallback
        // restore below.
        arguments?.let {
            val feedMid = it.getString(EXTRA_SELECTED_FEED_MID)
            if (feedMid != null) {
                selectFeedById(feedMid)
                return
            }
        }
        // Guards against a stored position from an earlier, longer list; for example, position 4
        // with three feeds selects nothing.
        if (CURRENT_FEED_POSITION < initialFeeds.size) {
            selectTab(CURRENT_FEED_POSITION)
        }
    }

    private fun observeFeedChanges(initialFeeds: List<KCFeed>) {
        disposables.add(feeds
            .asChangesetObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ feedsChanges ->
                Log.d(TAG, "onFeedsChanged: onNext: initial:" + initialFeeds.size + " new:" + feedsChanges.collection.size)
                // Only a collection that differs from the snapshot taken in onViewCreated rebuilds
                // the tabs, adapter and spinner; an emission equal to that snapshot changes
                // nothing.
                if (feedsChanges.collection != initialFeeds) {
                    updateTabLayoutVisibility(feedsChanges.collection)
                    pagerAdapter.setFeeds(feedsChanges.collection)
                    updateProgressVisibility(feedsChanges.collection)
                    // Selection is posted to run 100 ms later, after the adapter and tabs have
                    // taken the new list.
                    Handler().postDelayed({ selectTab(CURRENT_FEED_POSITION) }, 100)
                }
            })
            { e ->
                Log.e(TAG, "onFeedsChanged: onError: $e")
                e.printStackTrace()
            })
    }

    private fun updateTabLayoutVisibility(feeds: List<KCFeed>) {
        // With one feed or none the tabs are hidden; two or more show them.
        if (feeds.size < 2) {
            tabLayout.visibility = View.GONE
        } else {
            tabLayout.visibility = View.VISIBLE
        }
    }

    private fun updateProgressVisibility(feeds: List<KCFeed>) {
        // The spinner shows only while the list is empty.
        if (feeds.isNotEmpty()) {
            ViewUtils.switchVisibility(progressBar, View.GONE)
        } else {
            ViewUtils.switchVisibility(progressBar, View.VISIBLE)
        }
    }

    private fun selectTab(index: Int) {
        // Negative indexes, such as the -1 that indexOfFirst returns when no mid matches, are
        // ignored.
        if (index >= 0) {
            CURRENT_FEED_POSITION = index
            // Passing false jumps straight to the page without the scroll animation.
            viewPager.setCurrentItem(index, false)
            val tabAtIndex = tabLayout.getTabAt(index)
            tabAtIndex?.select()
        }
    }

    /**
     * Selects the feed matching feedId.
     */
    private fun selectFeedById(feedId: String) {
        // On success the feed's index is looked up in the live results by mid; the third callback
        // runs when the lookup completes without producing a feed.
        disposables.add(feedsManager.getFeedFromId(feedId).subscribe({ feed ->
            feeds.indexOfFirst { it.mid == feed.mid}.let { index ->
                selectTab(index)
            }
        }, {
            Log.e(TAG, it.message)
        },
        {
            Log.d(TAG, "no feed found for the selected id: $feedId")
        }))
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageSelected(position: Int) {
        // Keeps the shared position current when the user swipes, so selectTab can restore it
        // later.
        CURRENT_FEED_POSITION = position
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        // Only tabs at index 1 through size minus one send a notification. For example, with three
        // feeds, tab 2 sends feeds[2] and tab 3 cannot occur, while tab 0 sends nothing here and
        // is announced only by the first-entry notification in onViewCreated.
        tab?.let {
            if (tab.position > 0) {
                tab.takeIf { it.position < pagerAdapter.feeds.size }
            } else {
                null
            }
        }?.let {
            notifyFeedSelected(pagerAdapter.feeds[it.position])
        }
    }

    private fun notifyFeedSelected(KCFeed: KCFeed?) {
        KCFeed?.let {
            // The feed travels in the event map under the key "KCFeed".
            val feedSelectedBundle = hashMapOf<String, Any>(
                Pair("KCFeed", it))
            rootActivity.kSEvents.onNext(KSEvent(KSEvent.Event.RSS_FEED, feedSelectedBundle))
        }
    }

    companion object {
        const val EXTRA_SELECTED_FEED_MID = "EXTRA_SELECTED_FEED_MID"
        val TAG = KSFeedPagerFragment::class.java.simpleName
        /**
         * 5 * 60 * 1000 gives 300000 milliseconds.
         */
        val REFRESH_TIMER_MAX = 5 * 60 * 1000L //5 minutes
        var REFRESH_TIMER_CURRENT = 0L
        /**
         * Shared by every instance in the process, so a new fragment starts on the last page
         * viewed.
         */
        var CURRENT_FEED_POSITION = 0

        /**
         * The mid is stored in the arguments, which onViewCreated reads to select that feed once
         * the lookup returns.
         */
        fun newInstance(selectedFeedMid: String): KSFeedPagerFragment {
            val fragment = KSFeedPagerFragment()
            val args = Bundle()
            args.putString(EXTRA_SELECTED_FEED_MID, selectedFeedMid)
            fragment.arguments = args
            return fragment
        }
    }
}
