/*
 * Checks how a summary Article turns into the reader's article model, depending on whether a JSON
 * file exists at its content Uri. With no file, the conversion gives an ArticleWeb pointing at the
 * HTML file beside it. Once the JSON is written, it gives an ArticleNative. The header fields come
 * from the JSON items, and the remaining items become the contents. The web check has to run
 * before the JSON is written, because both cases use the same folder and the same helper.
 */
package com.evdarix.reader

import android.net.Uri
import com.evdarix.onereader.data.article.ArticleImageType
import com.evdarix.onereader.data.article.ArticleNative
import com.evdarix.onereader.data.article.ArticleNativeContentType
import com.evdarix.onereader.data.article.ArticleWeb
import com.evdarix.onereader.data.article.ImageContent
import com.evdarix.onereader.data.article.SectionContent
import com.evdarix.onereader.data.article.TextContent
import com.evdarix.onereader.data.session.ReaderSettings
import com.evdarix.reader.summary.Article
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReaderArticlesTest {
    @get:Rule
    val temp = TemporaryFolder()

    /**
     * Builds an Article whose HTML Uri is a1.html in the same folder as the given JSON file, with
     * the summary title "Titre du sommaire"; the other positional values are kept as they stand.
     */
    private fun article(json: File) = Article(
        "a1", null, Uri.fromFile(File(json.parentFile, "a1.html")), Uri.fromFile(json), null, "Titre du sommaire", null, 2, 3, 3, null, null, false
    )

    @Test
    fun theArticleJsonGivesTheHeaderTheContentsAndTheHeaderImage_withoutItTheWebPageOpens() {
        val folder = temp.newFolder("articles")
        val json = File(folder, "a1.json")
        // At this point a1.json does not exist yet, so the conversion falls back to the web
        // article, and its url is the file Uri of a1.html in that folder.
        assertEquals("file://${folder.path}/a1.html", (article(json).toReaderArticle(ReaderSettings()) as ArticleWeb).url)

        json.writeText(
            """{"content_type": "article", "items": [
              {"content_type": "text", "type": "surtitle", "content": "Argent"},
              {"content_type": "text", "type": "title", "content": "Titre du JSON"},
              {"content_type": "text", "type": "author", "content": "Claire"},
              {"content_type": "image", "url": "../images/a.jpg", "width": 160, "height": 120, "caption": "Légende"},
              {"content_type": "text", "type": "drop_cap", "dropcap_text": "L", "dropcap_content": "a rentrée."},
              {"content_type": "text", "type": "intertitle", "content": "Les activités"},
              {"content_type": "section", "name": "Bon à savoir", "items": [{"content_type": "text", "type": "note", "content": "Une note."}]},
              {"content_type": "image", "url": "http://localhost/b.jpg", "width": 10, "height": 10}
            ]}"""
        )
        val native = article(json).toReaderArticle(ReaderSettings()) as ArticleNative

        // The summary's title wins; the JSON gives what the summary lacks
        assertEquals("Titre du sommaire", native.title)
        assertEquals("Argent", native.surTitle)
        assertEquals("Claire", native.author)
        // The relative url "../images/a.jpg" is resolved against the JSON's folder
        // (root/articles), giving root/images/a.jpg. The first image becomes the header image
        // under DEFAULT with its caption, so it does not reappear in contents.
        assertEquals(ImageContent("${temp.root.path}/images/a.jpg", 160, 120, "Légende"), native.images[ArticleImageType.DEFAULT]?.content)
        // Surtitle, title and author items go to header fields and are not in contents. The drop
        // cap's letter and rest are joined, "L" + "a rentrée." giving "La rentrée.". The section
        // keeps its nested note and its name. The absolute image url stays as written, with no
        // caption.
        assertEquals(
            listOf(
                TextContent(ArticleNativeContentType.DROP_CAP, "La rentrée."),
                TextContent(ArticleNativeContentType.INTERTITLE, "Les activités"),
                SectionContent(listOf(TextContent(ArticleNativeContentType.NOTE, "Une note.")), "Bon à savoir"),
                ImageContent("http://localhost/b.jpg", 10, 10),
            ),
            native.contents
        )
        // Six is the word count of the three text items left in contents, 2 each ("La rentrée.",
        // "Les activités", "Une note."), counting the note nested in the section.
        assertEquals(6, native.wordCount)
    }
}
