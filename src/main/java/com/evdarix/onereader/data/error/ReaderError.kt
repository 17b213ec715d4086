/*
 * Sealed at each level, so a when over ReaderError can list every case without an else branch.
 * Product errors also carry string and drawable resource ids; issue errors carry only a message
 * and an optional cause.
 */
package com.evdarix.onereader.data.error

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.evdarix.onereader.R

/**
 * Errors handed to the reader's error listeners. Product errors stop the whole reader (the fallback
 * view shows their title, message and icon); issue errors concern one page, image or list.
 */
sealed class ReaderError(message: String?, cause: Throwable?) : Throwable(message, cause) {

    /**
     * A new product error must pass its title, message and icon resources in its super call, as
     * ProductCorruptedError does.
     */
    sealed class ProductError(
        message: String?,
        cause: Throwable?,
        @StringRes val titleStringRes: Int,
        @StringRes val messageStringRes: Int,
        @DrawableRes val drawableRes: Int,
    ) : ReaderError(message, cause) {

        /**
         * The only product error; cause defaults to null, so it can be raised without an
         * underlying exception.
         */
        class ProductCorruptedError(message: String?, cause: Throwable? = null) : ProductError(
            message, cause,
            R.string.or_error_product_corrupted_title,
            R.string.or_error_product_corrupted_message,
            R.drawable.ic_or_error,
        )
    }

    /**
     * A handler that treats every issue error alike can match IssueError instead of each leaf.
     */
    sealed class IssueError(message: String?, cause: Throwable?) : ReaderError(message, cause) {
        /**
         * Each leaf below lets cause default to null and takes nothing beyond message and cause.
         */
        class PageRenderError(message: String?, cause: Throwable? = null) : IssueError(message, cause)
        class PagePDFRenderError(message: String?, cause: Throwable? = null) : IssueError(message, cause)
        class PageImageRenderError(message: String?, cause: Throwable? = null) : IssueError(message, cause)
        class PageThumbnailRenderError(message: String?, cause: Throwable? = null) : IssueError(message, cause)
        class PageEnrichmentRenderError(message: String?, cause: Throwable? = null) : IssueError(message, cause)
        class ArticleImageRenderError(message: String?, cause: Throwable? = null) : IssueError(message, cause)
        class ArticlesError(message: String?, cause: Throwable? = null) : IssueError(message, cause)
    }
}
