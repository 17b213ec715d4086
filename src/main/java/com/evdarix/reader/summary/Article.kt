/*
 * Holds one article of a product's summary, with its file paths already resolved to absolute form,
 * and can be returned by search as a SearchResponseItemArticle. fromSummary converts the parsed
 * summary model, resolving each relative path against the summary folder.
 */
package com.evdarix.reader.summary

import android.net.Uri
import com.evdarix.onereader.feature.search.model.SearchResponseItemArticle
import org.apache.commons.io.FilenameUtils
import java.io.File
import java.io.Serializable
import java.util.UUID

data class Article(
    override val mid: String,
    override val thumbnailPath: String?,
    override val uri: Uri,
    override val jsonUri: Uri,
    override val abbrev: String?,
    override val title: String?,
    override val rubric: String?,
    override val readingTime: Int?,
    override val firstPageNumber: Int,
    override val lastPageNumber: Int,
    val summaryLayout: String?,
    val subtitle: String?,
    val isAdvertisement: Boolean
) : Serializable, SearchResponseItemArticle {

    companion object {
        /**
         * Returns null for a null or empty path. Otherwise it joins the path to summaryPath and
         * normalizes it, so "/data/p1/summary" with "../img/a.jpg" gives "/data/p1/img/a.jpg".
         */
        fun resolvePath(summaryPath: String?, path: String?): String? =
            path
                ?.takeIf { it.isNotEmpty() }
                ?.let { FilenameUtils.normalize(File(summaryPath, it).absolutePath) }

        fun toFileUri(summaryPath: String?, path: String?): Uri {
            return resolvePath(summaryPath, path)?.let { Uri.parse("file://" + it) } ?: Uri.EMPTY
        }

        /**
         * A missing page gives -1 for both page numbers, which Summary replaces with the listing
         * page's number. rubric keeps only the first rubric.
         */
        fun fromSummary(
            article: com.evdarix.reader.data.model.Article,
            basePath: Uri,
            mid: UUID
        ): Article =
            Article(
                mid = mid.toString(),
                thumbnailPath = resolvePath(basePath.path, article.thumbnail),
                summaryLayout = article.summaryLayout,
                uri = toFileUri(basePath.path, article.href),
                jsonUri = toFileUri(basePath.path, article.hrefJson),
                abbrev = article.abbrev,
                title = article.title,
                subtitle = article.subtitle,
                rubric = article.rubrics?.firstOrNull(),
                readingTime = article.readingTime,
                firstPageNumber = article.page ?: -1,
                lastPageNumber = article.page ?: -1,
                isAdvertisement = article.isAdvertisement ?: false
            )
    }
}
