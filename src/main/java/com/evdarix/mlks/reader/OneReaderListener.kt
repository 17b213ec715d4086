/*
 * Each reader callback becomes a KSEvent pushed onto the supplied PublishSubject. Its map carries
 * the issue release under "release" plus one callback-specific value, and
 * DefaultPianoEventDataExtractor reads those keys back; the close event carries no map. Article
 * callbacks turn the reader's IArticle into a plain map of mid, title, rubric and page numbers
 * through productRepo. Page callbacks also store the page in shared preferences keyed by the issue
 * mid. Share clicks build a URL from the reader settings and open the system chooser before
 * emitting their event.
 */
package com.evdarix.mlks.reader

import android.content.Context
import androidx.core.app.ShareCompat
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCIssueRelease
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.mlks.core.events.KSEvent
import com.evdarix.mlks.core.events.KSEvent.Event
import com.evdarix.onereader.data.DisplayMode
import com.evdarix.onereader.data.article.IArticle
import com.evdarix.onereader.data.article.TextToPlayState
import com.evdarix.onereader.data.product.Box
import com.evdarix.onereader.data.product.ExternalLinkBox
import com.evdarix.onereader.data.product.HTMLBox
import com.evdarix.onereader.data.product.InternalVideoBox
import com.evdarix.onereader.data.product.SlideShowBox
import com.evdarix.onereader.data.session.ReaderListener
import com.evdarix.reader.XmlPdfReaderDataSource
import io.reactivex.subjects.PublishSubject
import java.io.File

class OneReaderListener(
		val context: Context,
		val productRepo: XmlPdfReaderDataSource,
		val issue: KCIssue,
		val issueRelease: KCIssueRelease,
		val ksEvent: PublishSubject<KSEvent>
): ReaderListener {

	private val logTag = javaClass.name

	// Saves the current reading page under the issue's mid
	private fun saveReadingPage(pageNumber: Int) {
		// Each issue has one entry, so a later page overwrites an earlier one. The inner apply()
		// is the editor's own commit call, not the scope function, because the editor is the
		// receiver here.
		context.getSharedPreferences("prefs_reader_pages", Context.MODE_PRIVATE).edit().apply {
			putInt(issue.mid, pageNumber)
			apply()
		}
	}

	/**
	 * If productRepo finds no matching article, the map stays empty but is still sent, and
	 * formatters then see null title and rubric.
	 */
	private fun buildArticleMap(article: IArticle): Map<String, Any?> {
		val evdarixArticle = productRepo.getEvdarixArticle(article)
		return HashMap<String, Any?>().apply {
			if (evdarixArticle != null) {
				this["mid"] = evdarixArticle.mid
				this["title"] = evdarixArticle.title
				this["rubric"] = evdarixArticle.rubric
				// Expands the inclusive range: first 4 and last 6 gives [4, 5, 6]. A last page
				// below the first gives an empty list.
				this["pageNumbers"] = mutableListOf<Int>().apply {
					var nextPageNumber = evdarixArticle.firstPageNumber
					val lastPageNumber = evdarixArticle.lastPageNumber
					while (nextPageNumber <= lastPageNumber) {
						add(nextPageNumber)
						nextPageNumber++
					}
				}
			}
		}
	}

	private fun onOpenSlideshowBoxWithResourceName(resourceName: String) {
		Log.i(logTag, "READER_OPEN_SLIDESHOW")
		ksEvent.onNext(KSEvent(Event.READER_OPEN_SLIDESHOW, HashMap<String, Any>(2).apply {
			this["release"] = issueRelease
			this["slideshow"] = resourceName
		}))
	}

	private fun onReadPageNumber(pageNumber: Int) {
		Log.i(logTag, "READER_READ_PAGE")
		ksEvent.onNext(KSEvent(Event.READER_READ_PAGE, HashMap<String, Any>(2).apply {
			this["release"] = issueRelease
			this["page"] = pageNumber
		}))
	}


	private fun notifyHtmlOpened(resourceName: String) {
		Log.i(logTag, "READER_OPEN_HTML5")
		ksEvent.onNext(KSEvent(Event.READER_OPEN_HTML5, HashMap<String, Any>(2).apply {
			this["release"] = issueRelease
			// Only the file name of the zip path is sent, under "zipName", a key the extractor has
			// no accessor for.
			this["zipName"] = resourceName
		}))
	}

	private fun notifyArticleClosed(article: Map<String, Any?>) {
		Log.i(logTag, "READER_CLOSE_ARTICLE")
		ksEvent.onNext(KSEvent(Event.READER_CLOSE_ARTICLE, HashMap<String, Any>(2).apply {
			this["release"] = issueRelease
			this["article"] = article
		}))
	}

	private fun notifyArticleOpened(article: Map<String, Any?>) {
		Log.i(logTag, "READER_OPEN_ARTICLE")
		ksEvent.onNext(KSEvent(Event.READER_OPEN_ARTICLE, HashMap<String, Any>(2).apply {
			this["release"] = issueRelease
			this["article"] = article
		}))
	}

	private fun notifyArticleSwiped(article: Map<String, Any?>) {
		Log.i(logTag, "READER_SWIPE_ARTICLE")
		ksEvent.onNext(KSEvent(Event.READER_SWIPE_ARTICLE, HashMap<String, Any>(2).apply {
			this["release"] = issueRelease
			this["article"] = article
		}))
	}

	private fun notifyVideoOpened(videoUrl: String) {
		Log.i(logTag, "READER_OPEN_VIDEO")
		ksEvent.onNext(KSEvent(Event.READER_OPEN_VIDEO, HashMap<String, Any>(2).apply {
			this["release"] = issueRelease
			this["video"] = videoUrl
		}))
	}

	private fun notifyLinkOpened(link: String) {
		Log.i(logTag, "READER_OPEN_LINK")
		ksEvent.onNext(KSEvent(Event.READER_OPEN_LINK, HashMap<String, Any>(2).apply {
			this["release"] = issueRelease
			this["link"] = link
		}))
	}

	private fun onMoveToPageNumber(pageNumber: Int) {
		Log.i(logTag, "READER_MOVE_TO_PAGE")
		ksEvent.onNext(KSEvent(Event.READER_MOVE_TO_PAGE, HashMap<String, Any>(2).apply {
			this["release"] = issueRelease
			this["page"] = pageNumber
		}))
	}

	override fun onIssueRead() {
	}

	/**
	 * Each page reached both updates the saved page and emits READER_MOVE_TO_PAGE.
	 * READER_READ_PAGE comes separately from onIssuePageReadAfter, and both ignore
	 * isCalledFromArticles.
	 */
	override fun onIssuePageRead(pageNumber: Int, isCalledFromArticles: Boolean) {
		saveReadingPage(pageNumber)
		this.onMoveToPageNumber(pageNumber)
	}

	override fun onIssuePageReadAfter(pageNumber: Int, isCalledFromArticles: Boolean) {
		this.onReadPageNumber(pageNumber)
	}

	override fun onEnrichmentClicked(box: Box) {
		super.onEnrichmentClicked(box)
		// Box types other than these four emit nothing. A slideshow with no title is skipped,
		// because the title is the event's only resource name.
		when (box) {
			is ExternalLinkBox -> { notifyLinkOpened(box.url) }
			is InternalVideoBox -> { notifyVideoOpened(box.videoUri.toString()) }
			is HTMLBox -> { notifyHtmlOpened(File(box.htmlZipFilePath).name) }
			is SlideShowBox -> { box.title?.let { onOpenSlideshowBoxWithResourceName(it) } }
		}
	}

	override fun onArticlesOpened(article: IArticle) {
		super.onArticlesOpened(article)
		// The map is rebuilt through productRepo on every callback; no article data is cached
		// between events.
		notifyArticleOpened(buildArticleMap(article))
	}

	override fun onArticlesClosed(article: IArticle) {
		super.onArticlesClosed(article)
		notifyArticleClosed(buildArticleMap(article))
	}

	override fun onShareClicked(article: IArticle) {
		super.onShareClicked(article)
		val evdarixArticle = productRepo.getEvdarixArticle(article)
		// Drops one trailing slash, so the setting joins "/share/article/" with a single
		// separator.
		val url = productRepo.readerSettings.getShareUrl()?.let { link ->
			if (link.endsWith("/")) { link.substring(0, link.length - 1) }
			else link
		}
		// If no share URL or matching article exists, the text "null" appears in that segment.
		val shareUrl = "$url/share/article/${issue.mid}/${evdarixArticle?.mid}"

		// The chooser is launched from the listener's context, and the event below is emitted
		// whatever the user then picks.
		ShareCompat.IntentBuilder(context)
				.setType("text/plain")
				.setText(shareUrl)
				.startChooser()

		Log.i(logTag, "SHARE_ARTICLE")
		ksEvent.onNext(KSEvent(Event.ArticleShared, HashMap<String, Any>(2).apply {
			this["release"] = issueRelease
			this["article"] = buildArticleMap(article)
		}))

	}

	override fun onArticleChange(article: IArticle) {
		super.onArticleChange(article)
		notifyArticleSwiped(buildArticleMap(article))
	}

	override fun articleReaderSettingUpdated(displayMode: DisplayMode, textSize: Int, lineSpacing: Int) {
		Log.i(logTag, "ArticleReaderSettingUpdated FontSize :: " + (textSize) + " , LineSpacing :: " + lineSpacing + " , DisplayMode :: " + displayMode)
		super.articleReaderSettingUpdated(displayMode, textSize, lineSpacing)

		// DisplayMode is sent by its enum name, so subscribers get a plain string. Unlike the
		// other events, these keys are capitalised.
		ksEvent.onNext(KSEvent(Event.ArticleReaderSettingUpdated, HashMap<String, Any>(3).apply {
			this["release"] = issueRelease
			this["FontSize"] = textSize
			this["LineSpacing"] = lineSpacing
			this["DisplayMode"] = displayMode.name
		}))

	}

	override fun canOpenTutorials(): Boolean {
		// Tutorials can't be opened while the issue is in preview mode.
		return productRepo.materialParser.isPreview == false
	}

	override fun onCloseButtonClickListener() {
		// This event has no info map, so it carries no release.
		ksEvent.onNext(KSEvent(Event.READER_CLOSE, null))
	}

	override fun onTextToPlayStateChanged(article: IArticle, state: TextToPlayState) {
		super.onTextToPlayStateChanged(article, state)

		// STOPPED and COMPLETED both report TTS_STOPPED; any other state emits nothing.
		when (state) {
			TextToPlayState.STARTED -> {
				ksEvent.onNext(KSEvent(Event.TTS_STARTED, HashMap<String, Any>(2).apply {
					this["release"] = issueRelease
					this["article"] = buildArticleMap(article)
				}))

			}

			TextToPlayState.STOPPED, TextToPlayState.COMPLETED -> {
				ksEvent.onNext(KSEvent(Event.TTS_STOPPED, HashMap<String, Any>(2).apply {
					this["release"] = issueRelease
					this["article"] = buildArticleMap(article)
				}))

			}

			else -> {
			}
		}
	}

}
