/*
 * Turns summary articles into reader articles. An article whose JSON file exists on disk is parsed
 * with Gson into an Items tree, which NativeArticleBuilder walks into native contents; any other
 * article becomes a web article pointing at its page URI. While walking, the builder fills one
 * header map, so header texts found anywhere in the tree fill only the fields the summary leaves
 * null.
 */
package com.evdarix.reader

import com.evdarix.onereader.data.article.ArticleImage
import com.evdarix.onereader.data.article.ArticleImageType
import com.evdarix.onereader.data.article.ArticleNative
import com.evdarix.onereader.data.article.ArticleNativeContent
import com.evdarix.onereader.data.article.ArticleNativeContentType
import com.evdarix.onereader.data.article.ArticleWeb
import com.evdarix.onereader.data.article.IArticle
import com.evdarix.onereader.data.article.ImageContent
import com.evdarix.onereader.data.article.SectionContent
import com.evdarix.onereader.data.article.TextContent
import com.evdarix.onereader.data.session.ReaderSettings
import com.evdarix.reader.articles.Items
import com.evdarix.reader.summary.Article
import com.google.gson.Gson
import org.apache.commons.io.FilenameUtils
import java.io.File

/**
 * A summary article as the reader opens it: natively from its article JSON ([Article.jsonUri]) when
 * the release has that file, else as its HTML page. The thumbnail is kept when the settings show
 * summary images.
 */
fun Article.toReaderArticle(settings: ReaderSettings): IArticle {
    // The thumbnail is kept for adverts even when summary images are off. Without a thumbnail the
    // map is empty, not null.
    val images = thumbnailPath
        ?.takeIf { settings.summaryImagesEnabled || isAdvertisement }
        ?.let { mapOf(ArticleImageType.DEFAULT to ArticleImage(it, null)) }
        .orEmpty()
    // A null path, a missing file or a directory all lead to the web article.
    val json = jsonUri.path?.let(::File)?.takeIf { it.isFile }
        ?: return ArticleWeb(
            id = mid,
            title = title,
            subtitle = subtitle,
            rubric = rubric,
            readingTime = readingTime,
            firstPage = firstPageNumber,
            lastPage = lastPageNumber,
            isAdvertisement = isAdvertisement,
            preview = abbrev,
            images = images,
            url = uri.toString(),
            // Text to speech reads the page's own text
            textToPlayFileUrl = uri.toString(),
        )
    // Malformed JSON makes Gson throw, and nothing here catches it.
    val root = json.reader().use { Gson().fromJson(it, Items::class.java) }
    return NativeArticleBuilder(json.parentFile).build(this, root, images)
}

fun List<Article>?.toReaderArticles(settings: ReaderSettings): List<IArticle> =
    orEmpty().map { it.toReaderArticle(settings) }

/**
 * Turns an article JSON tree into an [ArticleNative]. A node's `content_type` says what it is
 * (`text`, `image`, `section`, the `article` root); a text's `type` (or `class`) gives its role:
 * surtitle, title, subtitle, author and rubric go to the header, the others become text blocks.
 * Image URLs are relative to the JSON file. The first image of the article is its header image.
 */
private class NativeArticleBuilder(private val folder: File) {
    private val header = mutableMapOf<String, String>()

    fun build(article: Article, root: Items, images: Map<ArticleImageType, ArticleImage>): ArticleNative {
        val contents = contents(root.items).toMutableList()
        // Only top-level contents are searched, so an image inside a section is never taken as the
        // header image and stays where it is.
        val firstImage = contents.firstOrNull { it is ImageContent } as ImageContent?
        firstImage?.let { contents.remove(it) }
        // The header image replaces the DEFAULT thumbnail, because adding a pair to a map
        // overrides that key. Word count is taken after the header image is removed.
        return ArticleNative(
            id = article.mid,
            title = article.title ?: header["title"],
            subtitle = article.subtitle ?: header["subtitle"],
            rubric = article.rubric ?: header["rubric"],
            readingTime = article.readingTime,
            firstPage = article.firstPageNumber,
            lastPage = article.lastPageNumber,
            isAdvertisement = article.isAdvertisement,
            preview = article.abbrev,
            images = firstImage?.let { images + (ArticleImageType.DEFAULT to ArticleImage(it.url, null, it)) } ?: images,
            contents = contents,
            surTitle = header["surtitle"],
            author = header["author"],
            wordCount = wordCount(contents),
        )
    }

    private fun contents(items: List<Items>?): List<ArticleNativeContent> = items.orEmpty().mapNotNull(::content)

    /**
     * The checks run in order: a node of kind image is an image, and it is dropped when it has no
     * URL. Any other node with child items becomes a section even if it also has content. The rest
     * are texts, whose text is the content, or else the drop-cap text and drop-cap content joined.
     */
    private fun content(item: Items): ArticleNativeContent? {
        val kind = (item.contentType as String?)?.lowercase()
        // Lowercasing and replacing dashes makes "Drop-Cap" match the "drop_cap" key of
        // TEXT_ROLES.
        val role = (item.type ?: item.`class`)?.lowercase()?.replace('-', '_')
        return when {
            kind == "image" -> item.url?.let { ImageContent(resolve(it), item.width ?: 0, item.height ?: 0, item.caption, item.credit) }
            item.items != null -> SectionContent(contents(item.items), item.name)
            else -> text(role, item.content ?: listOfNotNull(item.dropCapText, item.dropCapContent).joinToString(""))
        }
    }

    private fun text(role: String?, content: String): ArticleNativeContent? {
        // Blank texts are dropped, so empty nodes never become blocks.
        if (content.isBlank()) return null
        HEADER_ROLES[role]?.let {
            // The first text of a role wins, so of two titles only the first is kept. Header texts
            // never appear among the contents.
            header.putIfAbsent(it, content)
            return null
        }
        // A null or unknown role becomes a paragraph.
        return TextContent(TEXT_ROLES[role] ?: ArticleNativeContentType.PARAGRAPH, content)
    }

    /**
     * A URL with a scheme is kept as it is. A relative path is resolved against the JSON's folder
     * and normalized; for example, "../img/a.jpg" next to /x/art/a.json becomes /x/img/a.jpg.
     */
    private fun resolve(url: String): String =
        if (url.contains("://")) url else FilenameUtils.normalize(File(folder, url).absolutePath)

    /**
     * Splitting "  a  b " on whitespace gives "", "a", "b" and "", and skipping the blanks counts
     * 2. Sections are counted through recursion, and images count 0.
     */
    private fun wordCount(contents: List<ArticleNativeContent>): Int = contents.sumOf {
        when (it) {
            is TextContent -> it.content.split(Regex("\\s+")).count(String::isNotBlank)
            is SectionContent -> wordCount(it.items)
            else -> 0
        }
    }

    companion object {
        /**
         * Several source roles share one header key; for example, signature and author both fill
         * "author".
         */
        val HEADER_ROLES = mapOf(
            "surtitle" to "surtitle", "overtitle" to "surtitle", "title" to "title", "subtitle" to "subtitle",
            "author" to "author", "signature" to "author", "rubric" to "rubric",
        )
        val TEXT_ROLES = mapOf(
            "heading" to ArticleNativeContentType.HEADING, "lead" to ArticleNativeContentType.HEADING,
            "intertitle" to ArticleNativeContentType.INTERTITLE, "question" to ArticleNativeContentType.QUESTION,
            "answer" to ArticleNativeContentType.ANSWER, "drop_cap" to ArticleNativeContentType.DROP_CAP,
            "dropcap" to ArticleNativeContentType.DROP_CAP, "section" to ArticleNativeContentType.SECTION,
            "note" to ArticleNativeContentType.NOTE, "quote" to ArticleNativeContentType.QUOTE,
            "quote_author" to ArticleNativeContentType.QUOTE_AUTHOR, "sub_theme" to ArticleNativeContentType.SUB_THEME,
        )
    }
}
