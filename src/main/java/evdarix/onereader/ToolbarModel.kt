/*
 * Holds what the reader toolbar shows: a title, a subtitle, a remote logo URL and three logo
 * resource ids. The factories build it from a product, an article issue or plain values, and the
 * three logo ids always come from ReaderSettings.
 */
package evdarix.onereader

import com.evdarix.onereader.data.article.ArticleIssue
import com.evdarix.onereader.data.product.Product
import com.evdarix.onereader.data.session.ReaderSettings

public data class ToolbarModel(
    val title: String?,
    val subtitle: String?,
    val logoUrl: String?,
    val defaultLogoResourceId: Int?,
    val lightLogoResourceId: Int?,
    val darkLogoResourceId: Int?
) {
    companion object {

        /**
         * The logo resource ids come from settings whatever the other arguments are; title,
         * subtitle and logoUrl are null when not given.
         */
        public fun create(
            readerSettings: ReaderSettings,
            title: String? = null,
            subtitle: String? = null,
            logoUrl: String? = null
        ): ToolbarModel {
            return ToolbarModel(
                title,
                subtitle,
                logoUrl,
                readerSettings.logo,
                readerSettings.logoLight,
                readerSettings.logoDark,
            )
        }

        /**
         * A product supplies its logoImage as the logo URL, while an article issue below supplies
         * its logoUrl field.
         */
        public fun createFromProduct(readerSettings: ReaderSettings, product: Product): ToolbarModel {
            return create(readerSettings, product.title, product.subtitle, product.logoImage)
        }

        public fun createFromArticle(readerSettings: ReaderSettings, articleIssue: ArticleIssue): ToolbarModel {
            return create(readerSettings, articleIssue.title, articleIssue.subtitle, articleIssue.logoUrl)
        }
    }
}
