/*
 * Declares the three roles of the article loading screen: navigation to the loaded article, the
 * view's loading and error states, and a presenter that also takes retries.
 */
package com.evdarix.mlks.module.feed.articleLoader

import androidx.annotation.StringRes
import com.evdarix.mlks.module.abstracts.BaseContract

interface ArticleLoaderContract {

    interface Navigation : BaseContract.Navigation {

        fun goToArticle(articleId: String)
    }

    interface View : BaseContract.View {

        fun hideError()
        fun hideLoading()
        /**
         * Callers get the retry button unless they pass false.
         */
        fun showErrorMessage(@StringRes messageResId: Int, withRetryButton: Boolean = true)
        fun showLoading()
    }

    interface Presenter : BaseContract.Presenter {

        fun onRetryClicked()
    }
}
