/*
 * Loads one article on a background thread and navigates to it when it arrives, showing a spinner
 * meanwhile and an error message if loading fails or finds nothing. At most one load runs at a
 * time, because creation, start and retry all pass through the same guard on the stored
 * subscription. Stopping the view disposes that subscription, so the next start loads again.
 */
package com.evdarix.mlks.module.feed.articleLoader

import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.mlks.R
import com.evdarix.mlks.module.abstracts.BasePresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class ArticleLoaderPresenter(view: ArticleLoaderContract.View,
                             val navigation: ArticleLoaderContract.Navigation,
                             val articleInteractor: ArticleInteractor,
                             private val articleId: String) : BasePresenter<ArticleLoaderContract.View>(view), ArticleLoaderContract.Presenter {

    /**
     * Null or disposed means no load is in progress; otherwise loadArticle does nothing.
     */
    private var disposable: Disposable? = null

    override fun onViewCreated() {
        super.onViewCreated()
        mView.hideError()
        mView.hideLoading()
        // On a fresh screen onViewStarted follows right away, and because this load is still
        // pending then, the guard keeps a second one from starting.
        loadArticle(articleId)
    }

    override fun onViewStarted() {
        super.onViewStarted()
        loadArticle(articleId)
    }

    override fun onViewStopped() {
        super.onViewStopped()
        this.cancelLoad()
    }

    private fun cancelLoad() {
        disposable?.dispose()
        disposable = null
    }

    private fun loadArticle(articleId: String) {
        val disposable: Disposable? = this.disposable
        // A load that has finished also reports disposed, so a retry after an error subscribes
        // anew.
        if (disposable == null || disposable.isDisposed) {
            // A value navigates to the article. An error shows a generic message with retry, and
            // completion without a value means the article is missing and shows a message without
            // retry. doOnTerminate hides the spinner in all three cases.
            val disposable = articleInteractor.loadArticle(articleId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe {
                        mView.hideError()
                        mView.showLoading()
                    }
                    .doOnTerminate {
                        mView.hideLoading()
                    }.subscribe({ article ->
                        navigation.goToArticle(article.mid)
                    }, { error ->
                        Log.e(this.TAG, "loadArticle: onError: ${error.message}")
                        mView.showErrorMessage(R.string.article_loading_error_unknown_message)
                    }) {
                        Log.e(this.TAG, "loadArticle: article not found")
                        mView.showErrorMessage(R.string.article_loading_error_not_found_message, false)
                    }

            this.disposable = disposable
        }
    }

    /**
     * Ignored while a load is already running.
     */
    override fun onRetryClicked() {
        loadArticle(articleId)
    }
}
