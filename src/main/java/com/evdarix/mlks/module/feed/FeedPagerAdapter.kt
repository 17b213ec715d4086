package com.evdarix.mlks.module.feed

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import com.evdarix.lib.mlkc.model.feed.KCFeed
import com.evdarix.mlks.core.KSRootActivity

/**
 * One page per feed, titled with the feed's title (the tabs of KSFeedPagerFragment); each page
 * lists the feed's articles.
 */
class FeedPagerAdapter(
    fragment: KSFeedPagerFragment,
    private val rootActivity: KSRootActivity,
    private val context: Context
) : FragmentStatePagerAdapter(fragment.childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    val feeds = mutableListOf<KCFeed>()

    fun setFeeds(newFeeds: List<KCFeed>) {
        feeds.clear()
        feeds.addAll(newFeeds)
        notifyDataSetChanged()
    }

    override fun getCount() = feeds.size

    override fun getItem(position: Int): Fragment = KSFeedArticlesFragment.newInstance(feeds[position].mid)

    override fun getPageTitle(position: Int): CharSequence? = feeds[position].title

    // The feeds may have changed order or content: every page is rebuilt.
    override fun getItemPosition(item: Any) = POSITION_NONE
}
