/*
 * Hosts the article loading screen, which shows a spinner or an error text with an optional retry
 * button, and forwards every lifecycle step and the retry click to a presenter. The presenter is
 * built in onViewCreated from the application's dependency module and the article id in the
 * arguments. It calls back into this fragment both as its view and as its navigation.
 */
package com.evdarix.mlks.module.feed.articleLoader

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.evdarix.dependencyinjection.DIModule
import com.evdarix.lib.mlkc.dependencies.managers.IArticlesManager
import com.evdarix.mlks.R
import com.evdarix.mlks.core.KSApplication
import com.evdarix.mlks.module.base.KSFragment

class ArticleLoaderFragment : KSFragment(), ArticleLoaderContract.View, ArticleLoaderContract.Navigation {

    /**
     * Assigned only in onViewCreated. The onStart, onResume and other forwards rely on it being
     * set, which holds because onViewCreated runs before them.
     */
    lateinit var mPresenter: ArticleLoaderContract.Presenter
    private lateinit var mProgressBar: ProgressBar
    private lateinit var mErrorMessage: TextView
    private lateinit var mErrorButton: Button

    companion object {

        private const val ARGUMENT_ARTICLE_MID: String = "ARTICLE_MID"

        fun newInstance(articleId: String): ArticleLoaderFragment {
            val fragment = ArticleLoaderFragment()
            val args = Bundle()
            args.putString(ARGUMENT_ARTICLE_MID, articleId)
            fragment.arguments = args
            return fragment
        }
    }

    override fun getTitle(ctx: Context): String? {
        return ctx.getString(R.string.article_loading_title)
    }

    /**
     * Passes the loaded article's id on to the root activity.
     */
    override fun goToArticle(articleId: String) {
        rootActivity.goToArticle(false, articleId)
    }

    override fun hideError() {
        mErrorMessage.visibility = View.GONE
        mErrorButton.visibility = View.GONE
    }

    override fun hideLoading() {
        mProgressBar.visibility = View.GONE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.article_loader_fragment, container, false)
    }

    /**
     * The presenter is told after the base class has torn down the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        mPresenter.onViewDestroyed()
    }

    override fun onPause() {
        super.onPause()

        mPresenter.onViewPaused()
    }

    override fun onResume() {
        super.onResume()

        mPresenter.onViewResumed()
    }

    override fun onStart() {
        super.onStart()

        mPresenter.onViewStarted()
    }

    override fun onStop() {
        super.onStop()

        mPresenter.onViewStopped()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val dependencies: DIModule = (rootActivity.application as KSApplication).dependencies

        // Both !! assertions throw if the fragment was not created through newInstance or the
        // module has no articles manager.
        val articleId: String = requireArguments().getString(ARGUMENT_ARTICLE_MID)!!
        val articlesManager: IArticlesManager = dependencies.articlesManager!!

        val interactor = ArticleInteractor(articlesManager)

        // This fragment is passed twice, once as the view and once as the navigation.
        mPresenter = ArticleLoaderPresenter(this, this, interactor, articleId)

        // The views are bound before the presenter's onViewCreated below, because that call hides
        // them at once and starts a load.
        mProgressBar = view.findViewById(R.id.article_loading_progress_bar)
        mErrorMessage = view.findViewById(R.id.article_loading_error_message_text_view)
        mErrorButton = view.findViewById(R.id.article_loading_error_message_button)

        mErrorButton.setOnClickListener { mPresenter.onRetryClicked() }

        mPresenter.onViewCreated()
    }

    override fun showErrorMessage(messageResId: Int, withRetryButton: Boolean) {
        mErrorMessage.setText(messageResId)
        mErrorMessage.visibility = View.VISIBLE
        // GONE rather than INVISIBLE, so the hidden button takes no space.
        mErrorButton.visibility = if (withRetryButton) View.VISIBLE else View.GONE
    }

    override fun showLoading() {
        mProgressBar.visibility = View.VISIBLE
    }
}
