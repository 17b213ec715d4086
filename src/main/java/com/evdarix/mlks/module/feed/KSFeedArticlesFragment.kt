/*
 * Shows one feed's articles in a RecyclerView backed by a live Realm query. onCreateView opens a
 * Realm and queries the feed's articles that are not disabled, newest publicationDate first. It
 * hands the results to an adapter that updates itself as the data changes, and onDestroyView
 * closes that Realm. newInstance puts the feed mid in the arguments, which onCreateView requires.
 */
package com.evdarix.mlks.module.feed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.mlks.R
import com.evdarix.mlks.core.KSRootActivity
import com.evdarix.mlks.module.base.KSFragment
import com.evdarix.standalone.app.dossierfamilialmagazine.databinding.FeedItemArticleSimpleBinding
import io.realm.OrderedRealmCollection
import io.realm.Realm
import io.realm.RealmRecyclerViewAdapter
import io.realm.Sort

/**
 * The enabled articles of one feed, newest first; a tap opens the article.
 */
class KSFeedArticlesFragment : KSFragment() {

    /**
     * Kept so onDestroyView can close the instance opened with the view, one instance per view
     * lifetime.
     */
    private var realm: Realm? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.feed_articles_fragment, container, false) as RecyclerView
        val realm = Utils.getRealmInstance().also { realm = it }
        // "feed.mid" follows the article's feed link, so only articles of the given feed match;
        // the results stay live while the Realm is open.
        val articles = realm.where(KCFeedArticle::class.java)
            .equalTo("feed.mid", requireArguments().getString(EXTRA_FEED_MID))
            .equalTo("disabled", false)
            .sort("publicationDate", Sort.DESCENDING)
            .findAll()
        view.layoutManager = LinearLayoutManager(context)
        view.adapter = ArticlesAdapter(rootActivity, articles)
        return view
    }

    override fun onDestroyView() {
        // Closing here ties the Realm's lifetime to the view; the results held by the adapter must
        // not be read after this.
        realm?.close()
        realm = null
        super.onDestroyView()
    }

    /**
     * The true flag makes the adapter follow the live results and refresh rows on each change.
     */
    private class ArticlesAdapter(val rootActivity: KSRootActivity, articles: OrderedRealmCollection<KCFeedArticle>) :
        RealmRecyclerViewAdapter<KCFeedArticle, ArticleHolder>(articles, true) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ArticleHolder(FeedItemArticleSimpleBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: ArticleHolder, position: Int) {
            val article = data!![position]
            with(holder.binding) {
                surtitle.text = article.surtitle
                title.text = article.title
                description2.text = article.abs
                date.text = rootActivity.appConfiguration.rssItemDateText(rootActivity, article)
                // The play badge shows only when the article has a non-empty video URL.
                videoPlay.visibility = if (article.videoUrl.isNullOrEmpty()) View.GONE else View.VISIBLE
                root.setOnClickListener { rootActivity.goToArticle(false, article.mid) }
            }
        }
    }

    private class ArticleHolder(val binding: FeedItemArticleSimpleBinding) : RecyclerView.ViewHolder(binding.root)

    companion object {
        private const val EXTRA_FEED_MID = "EXTRA_FEED_MID"

        fun newInstance(feedMid: String) = KSFeedArticlesFragment().apply {
            arguments = Bundle().apply { putString(EXTRA_FEED_MID, feedMid) }
        }
    }
}
