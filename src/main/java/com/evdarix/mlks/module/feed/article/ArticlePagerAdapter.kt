/*
 * Pager adapter building one ArticleFragment per article of a private copy of the given list, so
 * clear empties only that copy and then tells the pager to redraw with no pages.
 */
package com.evdarix.mlks.module.feed.article

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle

/**
 * One ArticleFragment per article, in the list's order.
 */
class ArticlePagerAdapter(fm: FragmentManager, articles: List<KCFeedArticle>) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val articles = articles.toMutableList()

    override fun getCount(): Int = articles.size

    override fun getItem(position: Int): Fragment = ArticleFragment.newInstance(articles[position])

    fun clear() {
        articles.clear()
        notifyDataSetChanged()
    }
}
