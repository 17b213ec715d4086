/*
 * Lists a summary of articles through a ListAdapter, where a null entry is a row still loading
 * that is shown but never bound. Rows are matched by article id in DIFF. An article row is bound
 * with the assets repository and the face-crop flag, and the value its tap hands back is wrapped
 * into an ArticleBox for onBoxClicked. Recycled rows have their image load cancelled.
 */
package evdarix.onereader

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.onereader.R
import com.evdarix.onereader.data.article.IArticle
import com.evdarix.onereader.data.product.ArticleBox
import com.evdarix.onereader.data.product.Box
import com.evdarix.onereader.data.product.BoxFrame

/**
 * The mini summary under the flat plan: a row per article (null items are rows still loading).
 * A tap on a row opens its article as a tap on its article box would.
 */
class ArticleAdapter2(
    private val assetsRepository: AssetsRepository,
    private val isFaceCropEnabled: Boolean,
    private val onBoxClicked: (Box) -> Unit
) : ListAdapter<IArticle?, RecyclerView.ViewHolder>(DIFF) {

    /**
     * Shows the row layout exactly as inflated, since onBindViewHolder returns before touching a
     * null item.
     */
    private class LoadingViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun getItemViewType(position: Int): Int = if (getItem(position) == null) LOADING else ARTICLE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.or_mini_summary_item, parent, false)
        return if (viewType == ARTICLE) ArticleViewHolder(view) else LoadingViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only non-null items pass this point, and getItemViewType gave those ARTICLE, which is
        // why the cast below holds.
        val article = getItem(position) ?: return
        (holder as ArticleViewHolder).bind(article, assetsRepository, isFaceCropEnabled) {
            // Every tap builds a box with the one shared WHOLE_PAGE frame and a null second
            // argument.
            onBoxClicked(ArticleBox(WHOLE_PAGE, null, it))
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        (holder as? ArticleViewHolder)?.cancelImageLoad()
    }

    private companion object {
        const val ARTICLE = 0
        const val LOADING = 1
        val WHOLE_PAGE = BoxFrame(0f, 0f, 1f, 1f)

        /**
         * The list differ settles null items itself, and two nulls count as the same row, so these
         * callbacks only see articles. An article whose title changes under the same id is rebound
         * in place.
         */
        val DIFF = object : DiffUtil.ItemCallback<IArticle?>() {
            override fun areItemsTheSame(oldItem: IArticle, newItem: IArticle) = oldItem.id == newItem.id
            override fun areContentsTheSame(oldItem: IArticle, newItem: IArticle) = oldItem.id == newItem.id && oldItem.title == newItem.title
        }
    }
}
