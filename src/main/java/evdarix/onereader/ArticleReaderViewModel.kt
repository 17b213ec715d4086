/*
 * Holds the state of an article reader screen. It turns the list of IArticle entries into page
 * display models for an adapter, tracks which article is current, and keeps the text size, line
 * spacing and display mode settings. Assigning articles rebuilds every page through
 * buildArticleModels and merges the result into itemsLiveData; for native articles this assembles
 * header, content, next-article and spacer items. Swipes and explicit opens go through
 * switchArticle and then setCurrentArticle, which notify the session's readerListener and refresh
 * the bookmark, audio and toolbar LiveData. Settings are read from SharedPreferences at
 * construction, and the display mode is written back whenever it changes, while subclasses decide
 * on the next-article teaser, the toolbar and page refreshes.
 */
package evdarix.onereader

import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.Uri
import androidx.core.text.HtmlCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evdarix.onereader.data.DisplayMode
import com.evdarix.onereader.data.SharedPrefKeys
import com.evdarix.onereader.data.article.ArticleImageType
import com.evdarix.onereader.data.article.ArticleNative
import com.evdarix.onereader.data.article.ArticleNativeContent
import com.evdarix.onereader.data.article.ArticleNativeContentType
import com.evdarix.onereader.data.article.ArticleWeb
import com.evdarix.onereader.data.article.IArticle
import com.evdarix.onereader.data.article.ImageContent
import com.evdarix.onereader.data.article.ParentIssueContent
import com.evdarix.onereader.data.article.SectionContent
import com.evdarix.onereader.data.article.TextContent
import com.evdarix.onereader.data.article.TextToPlayState
import com.evdarix.onereader.data.error.ReaderError
import com.evdarix.onereader.data.product.Product
import com.evdarix.onereader.data.session.ReaderSession
import com.evdarix.onereader.feature.article.model.ArticleNativeHeaderModel
import com.evdarix.onereader.feature.article.model.ArticleNativeImageModel
import com.evdarix.onereader.feature.article.model.ArticleNativeSectionModel
import com.evdarix.onereader.feature.article.model.ArticleNativeSpaceModel
import com.evdarix.onereader.feature.article.model.ArticleNativeTextModel
import com.evdarix.onereader.feature.article.model.ArticleParentIssueModel
import com.evdarix.onereader.feature.article.model.ArticlesPageAdvertisementModel
import com.evdarix.onereader.feature.article.model.ArticlesPageLoadingModel
import com.evdarix.onereader.feature.article.model.ArticlesPageNativeModel
import com.evdarix.onereader.feature.article.model.ArticlesPageWebModel
import com.evdarix.onereader.feature.article.model.NextArticleModel
import com.evdarix.onereader.feature.article.model.TextToPlayModel
import com.evdarix.onereader.feature.base.view.OrTextView
import com.evdarix.onereader.repository.BaseListener
import java.io.File
import java.nio.charset.Charset
import java.util.Locale
import kotlin.math.roundToInt
import evdarix.onereader.ArticleNativeAdapter.ArticleItemView
import evdarix.onereader.ArticleNativeAdapter.ModelType

abstract class ArticleReaderViewModel(
    val readerSession: ReaderSession,
    private val preferences: SharedPreferences
) : ViewModel() {

    /**
     * Fed through postValue in postError, so errors can be reported from any thread.
     */
    val errorLiveData = MutableLiveData<ReaderError>()

    var articles: List<IArticle> = ArrayList()
        set(value) {
            // The backing field is assigned before models are built because addNextArticle reads
            // articles to find the following entry; building first would search the previous list.
            field = value
            // Entries equal to the old ones are kept as they are and differing ones are replaced
            // in place. New entries are appended at the end and surplus old ones are dropped.
            val newItems = buildArticleModels(value)
            val currentItems = itemsLiveData.value.orEmpty().toMutableList()
            newItems.forEachIndexed { index, articleViewModel ->
                when {
                    // Example: old items [A, B, C] and new models [A, D] keep A, replace B with D
                    // at index 1, and the trimming loop below drops C.
                    currentItems.size > index && currentItems[index] != articleViewModel -> currentItems[index] = articleViewModel
                    currentItems.size == index -> currentItems.add(articleViewModel)
                }
            }
            while (currentItems.size > newItems.size) currentItems.removeAt(currentItems.size - 1)
            // LiveData.setValue must run on the main thread, so assigning articles has the same
            // requirement; observers get one update per rebuild.
            itemsLiveData.value = currentItems
        }

    /**
     * Position of the current article in articles, updated by onSwipe and openArticle after the
     * switch is announced.
     */
    var articleIndex: Int = 0

    /**
     * Changed only through setCurrentArticle, so the bookmark, audio and toolbar LiveData stay in
     * step with it.
     */
    var currentArticle: IArticle? = null
        private set
    /**
     * Article captured when a text-to-speech model was last built; state callbacks report against
     * it even after the reader moves to another article.
     */
    private var textToPlayArticle: IArticle? = null

    val articleLiveData = MutableLiveData<LoadResult>()

    val itemsLiveData = MutableLiveData<List<ArticleAdapter3.DisplayModel>>(emptyList())

    val toolbarLiveData = MutableLiveData<ToolbarModel>()

    val bookmarkedLiveData = MutableLiveData<Boolean>()

    /**
     * Carries the current article's hasAudio value and is exposed read-only as audioLiveData.
     */
    private val audioSource = MutableLiveData<Any?>()

    val audioLiveData: LiveData<Any?> = audioSource

    val textSizeLiveData = MutableLiveData<Double>()

    val lineSpacingLiveData = MutableLiveData<Double>()

    /**
     * Starts from the session settings default, then loadPreferences in init replaces it with the
     * stored mode.
     */
    val displayModeLiveData = MutableLiveData(DisplayMode.defaultFrom(readerSession.readerSettings))

    val firstPageLiveData = MutableLiveData<Int>()

    var currentPageIndex: Int = -1
        private set

    /**
     * Runs after the LiveData properties above exist, which loadPreferences writes to; isLandscape
     * and isLargeScreen, declared further down, are still false at this point.
     */
    init {
        loadPreferences()
        // The listener is held by OrTextView itself rather than by one view, and onCleared sets it
        // back to null.
        OrTextView.clickListener = { readerSession.readerListener?.externalLinkClicked(it) }
    }

    /**
     * Returns an empty list when articles is null, and entries that map to no page model are
     * dropped by mapNotNull.
     */
    fun buildArticleModels(articles: List<IArticle>?): List<ArticleAdapter3.DisplayModel> {
        return articles?.mapNotNull<IArticle, ArticleAdapter3.DisplayModel> {
            if (it.isAdvertisement) {
                // Advertisements use the first image entry: its key supplies width and height and
                // its local path must be non-null; an empty image map makes first() throw
                // NoSuchElementException.
                val entry = it.images.entries.first()
                ArticlesPageAdvertisementModel(
                    entry.value.localPath!!,
                    entry.key.width,
                    entry.key.height
                )
            } else {
                // Web articles become a URL page. Native articles without loaded contents show a
                // loading page until contents arrive and articles is assigned again.
                val pageModel: ArticleAdapter3.DisplayModel? = when (it) {
                    is ArticleWeb -> ArticlesPageWebModel(it.url)
                    is ArticleNative -> {
                        if (it.contents != null) {
                            buildNativePage(it)
                        } else {
                            ArticlesPageLoadingModel()
                        }
                    }
                    else -> null
                }
                // Text size, line spacing and display mode are copied from the LiveData at build
                // time, so a page model keeps the values it was built with.
                pageModel?.let { viewModel ->
                    viewModel.textSizeMultiplier = textSizeLiveData.value
                    viewModel.lineSpacingMultiplier = lineSpacingLiveData.value
                    viewModel.displayMode = displayModeLiveData.value ?: DisplayMode.AUTO
                    viewModel
                }
            }
        }.orEmpty()
    }

    /**
     * Resulting order: the header, then an image or caption item when addHeaderModel chooses one,
     * then the content items, the optional next-article teaser and a trailing spacer. With null
     * contents the page gets no items.
     */
    fun buildNativePage(it: ArticleNative): ArticlesPageNativeModel {
        val items = it.contents?.let { contents ->
            val items = buildContentModels(contents, it).toMutableList()
            addHeaderModel(it, items)

            if (shouldShowNextArticle()) {
                addNextArticle(it, items)
            }
            items.add(ArticleNativeSpaceModel())
            items
        } ?: emptyList()

        return ArticlesPageNativeModel(items)
    }

    abstract fun shouldShowNextArticle(): Boolean

    fun addNextArticle(
        it: ArticleNative,
        items: MutableList<ArticleItemView>
    ) {
        val isFaceCropEnabled = readerSession.readerSettings.isFaceCropEnabled
        // Matches by id. Nothing is added when the article is not in articles or is the last one;
        // for example, with three articles and this one at index 2 the range check fails.
        articles.indexOfFirst { a -> it.id == a.id }
            .takeIf { index -> index >= 0 && index < articles.size - 1 }
            ?.let { index ->
                val nextArticle = articles[index + 1]
                // The teaser image is null when the next article has no DEFAULT image.
                val image = nextArticle.images[ArticleImageType.DEFAULT]?.content
                items.add(
                    NextArticleModel(
                        image,
                        isFaceCropEnabled,
                        nextArticle.readingTime,
                        nextArticle.title,
                        nextArticle.isAdvertisement
                    )
                )
            }
    }

    fun createTextToPlayModel(): TextToPlayModel? {
        val article = currentArticle
        // Stored even when the result is null, so a later notifyTextToPlayState reports for this
        // article.
        textToPlayArticle = article
        return when (article) {
            is ArticleWeb -> TextToPlayModel(article, loadWebTextParagraphs(article))
            is ArticleNative -> TextToPlayModel(article, collectTitleAndTexts(article))
            else -> null
        }
    }

    fun loadWebTextParagraphs(currentArticle: ArticleWeb): List<String> {
        // Reads the local file behind textToPlayFileUrl, removes the head element, converts the
        // remaining HTML to plain text and returns it as one entry with newlines, carriage returns
        // and tabs removed. A URL without a path yields an empty list.
        return Uri.parse(currentArticle.textToPlayFileUrl).path?.let {
            val file = File(it)
            val content = file.readText(Charset.defaultCharset())
            val start = content.indexOf("<head>")
            // Adding 7, the length of "</head>", moves the cut past the closing tag.
            val end = content.indexOf("</head>") + 7
            val cleanedContent = String.format("%s%s", content.substring(0, start), content.substring(end))
            val lines = listOf(HtmlCompat.fromHtml(cleanedContent, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().replace("[\\n\\r\\t]+".toRegex(), ""))
            lines
        }.orEmpty()
    }

    /**
     * Spoken order is title, subtitle, author, then the body texts, and blank fields are skipped.
     * NOTE, QUOTE, QUOTE_AUTHOR and SUB_THEME texts and all images are left out by the type list
     * below.
     */
    fun collectTitleAndTexts(an: ArticleNative): List<String> {
        return mutableListOf<String>().apply {
            val textContentTypes = listOf(
                ArticleNativeContentType.HEADING,
                ArticleNativeContentType.INTERTITLE,
                ArticleNativeContentType.PARAGRAPH,
                ArticleNativeContentType.QUESTION,
                ArticleNativeContentType.ANSWER,
                ArticleNativeContentType.DROP_CAP,
                ArticleNativeContentType.SECTION
            )

            an.title?.takeIf { it.isNotBlank() }?.let {
                cleanText(it)?.let(::add)
            }

            an.subtitle?.takeIf { it.isNotBlank() }?.let {
                cleanText(it)?.let(::add)
            }

            an.author?.takeIf { it.isNotBlank() }?.let {
                cleanText(it)?.let(::add)
            }

            collectTextItems(an.contents, textContentTypes).let {
                addAll(it)
            }
        }
    }

    // Normalizes a text for text-to-speech and ends it with a period when it has no final punctuation
    fun cleanText(text: String): String? {
        // Example: "  Hello <b>World</b> " becomes "hello world.", while "Done!" becomes "done!"
        // because its last character is not a letter or digit.
        val lowerCased = text.trim().lowercase(Locale.ROOT)
        val cleaned = HtmlCompat.fromHtml(lowerCased, HtmlCompat.FROM_HTML_MODE_LEGACY, null, null).toString().trim()
        // Null tells callers to skip texts that are only markup or whitespace.
        if (cleaned.isEmpty()) return null
        return if (cleaned.last().isLetterOrDigit()) "$cleaned." else cleaned
    }

    /**
     * Walks sections recursively, so nested texts keep document order. Blank texts and types not
     * in filteredTypes are skipped, and a null list gives an empty result.
     */
    fun collectTextItems(contents: List<ArticleNativeContent>?, filteredTypes: List<ArticleNativeContentType>): List<String> {
        return mutableListOf<String>().apply {
            contents?.forEach {
                when {
                    it is TextContent && filteredTypes.contains(it.type) ->
                        cleanText(it.content.takeIf { content -> content.isNotBlank() } ?: return@forEach)?.let { result ->
                            add(result)
                        }
                    it is SectionContent ->
                        addAll(collectTextItems(it.items, filteredTypes))
                }
            }
        }
    }

    /**
     * Maps each content entry one to one and recurses into sections, so nested items become a
     * nested section model; the face-crop and selection flags are read once per call.
     */
    fun buildContentModels(list: List<ArticleNativeContent>, parentArticle: ArticleNative): List<ArticleItemView> {
        val isFaceCropEnabled = readerSession.readerSettings.isFaceCropEnabled
        val isArticleTextSelectable = readerSession.readerSettings.isArticleTextSelectable
        return list.map {
            when (it) {
                is ImageContent -> ArticleNativeImageModel(it, isFaceCropEnabled, isArticleTextSelectable)
                is TextContent -> when (it.type) {
                    ArticleNativeContentType.PARAGRAPH -> ArticleNativeTextModel(it.content, isArticleTextSelectable, ModelType.PARAGRAPH)
                    ArticleNativeContentType.HEADING -> ArticleNativeTextModel(it.content, isArticleTextSelectable, ModelType.HEADING)
                    ArticleNativeContentType.INTERTITLE -> ArticleNativeTextModel(it.content, isArticleTextSelectable, ModelType.INTER_TITLE)
                    ArticleNativeContentType.NOTE -> ArticleNativeTextModel(it.content, isArticleTextSelectable, ModelType.NOTE)
                    ArticleNativeContentType.QUOTE_AUTHOR -> ArticleNativeTextModel(it.content, isArticleTextSelectable, ModelType.QUOTE_AUTHOR)
                    ArticleNativeContentType.QUOTE -> ArticleNativeTextModel(it.content, isArticleTextSelectable, ModelType.QUOTE)
                    ArticleNativeContentType.SUB_THEME -> ArticleNativeTextModel(it.content, isArticleTextSelectable, ModelType.SUB_THEME)
                    ArticleNativeContentType.QUESTION -> ArticleNativeTextModel(it.content, isArticleTextSelectable, ModelType.QUESTION)
                    ArticleNativeContentType.ANSWER -> ArticleNativeTextModel(it.content, isArticleTextSelectable, ModelType.ANSWER)
                    ArticleNativeContentType.DROP_CAP -> ArticleNativeTextModel(it.content, isArticleTextSelectable, ModelType.DROP_CAP)
                    // Sections inside text content are rendered as paragraphs
                    ArticleNativeContentType.SECTION -> ArticleNativeTextModel(it.content, isArticleTextSelectable, ModelType.PARAGRAPH)
                    else -> ArticleNativeTextModel(it.content, isArticleTextSelectable, ModelType.PARAGRAPH)
                }
                is SectionContent -> ArticleNativeSectionModel(buildContentModels(it.items, parentArticle))
                is ParentIssueContent -> ArticleParentIssueModel(it.coverUrl, it.releaseDate, it.number, it.page, it.title)
            }
        }
    }

    /**
     * Both stay false until onConfigurationChanged runs; addHeaderModel reads them to pick the
     * header type.
     */
    private var isLandscape = false
    private var isLargeScreen = false

    fun onConfigurationChanged(newConfig: Configuration) {
        isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
        // The infix and binds tighter than >=, so the masked size class is compared with
        // SCREENLAYOUT_SIZE_LARGE, which also matches extra-large screens.
        isLargeScreen = newConfig.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE
        // Rebuilds the page models for the new configuration
        articles = articles
    }

    abstract fun refreshLayout()

    /**
     * Prepends the header, and sometimes a caption or standalone image, to a list that already
     * holds the content models. Each insertion at index 0 lands before the earlier ones, so the
     * header, added last, ends up first.
     */
    fun addHeaderModel(article: ArticleNative, mutableList: MutableList<ArticleItemView>) {
        // A layout set in the reader settings overrides the article's own forceLayout.
        val articleForceLayout = readerSession.readerSettings.articleForceLayout ?: article.forceLayout
        val isFaceCropEnabled = readerSession.readerSettings.isFaceCropEnabled
        val isArticleTextSelectable = readerSession.readerSettings.isArticleTextSelectable

        val firstImage = article.images[ArticleImageType.DEFAULT]?.content

        // Starts as NO_IMAGE_HEADER; the branches below raise the type when the image fits a
        // larger header.
        val headerViewModel = ArticleNativeHeaderModel(
            ModelType.NO_IMAGE_HEADER,
            isFaceCropEnabled,
            isArticleTextSelectable,
            article.rubric,
            article.title,
            article.subtitle,
            article.surTitle,
            article.author,
            article.readingTime,
            firstImage
        )

        val content = buildImageCaption(firstImage)

        val forcedType = when (articleForceLayout) {
            IArticle.Layout.FULL_HEIGHT -> ModelType.FULL_HEIGHT_HEADER
            IArticle.Layout.HALF_HEIGHT -> ModelType.HALF_HEIGHT_HEADER
            IArticle.Layout.HALF_WIDTH -> ModelType.HALF_WIDTH_HEADER
            IArticle.Layout.DEFAULT -> ModelType.NO_IMAGE_HEADER
            else -> null
        }

        // A forced layout applies only when the article has a DEFAULT image; otherwise the
        // automatic rules below run. Full- and half-height headers get a caption item, half-width
        // gets none, and DEFAULT keeps the plain header with the image as its own item.
        if (forcedType != null && firstImage != null) {
            when (forcedType) {
                ModelType.HALF_HEIGHT_HEADER -> {
                    headerViewModel.type = ModelType.HALF_HEIGHT_HEADER
                    mutableList.add(0, ArticleNativeTextModel(content, isArticleTextSelectable, ModelType.CAPTION))
                }
                ModelType.FULL_HEIGHT_HEADER -> {
                    headerViewModel.type = ModelType.FULL_HEIGHT_HEADER
                    mutableList.add(0, ArticleNativeTextModel(content, isArticleTextSelectable, ModelType.CAPTION))
                }
                ModelType.HALF_WIDTH_HEADER -> headerViewModel.type = ModelType.HALF_WIDTH_HEADER

                else -> {
                    headerViewModel.type = ModelType.NO_IMAGE_HEADER

                    mutableList.add(0, ArticleNativeImageModel(firstImage, isFaceCropEnabled, isArticleTextSelectable))
                }
            }

            mutableList.add(0, headerViewModel)
            // Returning here skips the automatic rules and the standalone-image step below,
            // because this branch already placed its items.
            return
        }

        // The automatic choice needs an image and at least 500 words, with a null word count
        // counting as zero.
        firstImage
            ?.takeIf { (article.wordCount ?: 0) >= 500 }
            ?.also {
                when {
                    // In landscape only this branch is tried. On a large screen, a wide image at
                    // least 1100 wide gets a full-height header with caption, and a tall image at
                    // least 1100 high gets a half-width header. Any other case, including every
                    // small screen, keeps the plain header.
                    isLandscape -> {
                        if (isLargeScreen) {
                            if (it.width > it.height && it.width >= 1100) {
                                headerViewModel.type = ModelType.FULL_HEIGHT_HEADER
                                mutableList.add(
                                    0,
                                    ArticleNativeTextModel(content, isArticleTextSelectable, ModelType.CAPTION)
                                )
                            } else if (it.height > it.width && it.height >= 1100) {
                                headerViewModel.type = ModelType.HALF_WIDTH_HEADER
                            }
                        }
                    }

                    // For a tall image in portrait, 1000 by 1200 on a phone passes the 800 limit
                    // and gets a full-height header with caption. By contrast, 800 by 900 on a
                    // large screen misses 1100, keeps the plain header and never reaches the
                    // half-height branches below.
                    it.height > it.width -> {
                        if (isLargeScreen && it.height >= 1100 || !isLargeScreen && it.height >= 800) {
                            headerViewModel.type = ModelType.FULL_HEIGHT_HEADER
                            mutableList.add(
                                0,
                                ArticleNativeTextModel(content, isArticleTextSelectable, ModelType.CAPTION)
                            )
                        }
                    }

                    // Reached only when the image is not taller than wide; for example, 1200 by
                    // 900 on a large screen gets a half-height header.
                    it.height in 600..1100 && isLargeScreen -> {
                        headerViewModel.type = ModelType.HALF_HEIGHT_HEADER
                        mutableList.add(
                            0,
                            ArticleNativeTextModel(content, isArticleTextSelectable, ModelType.CAPTION)
                        )
                    }

                    // Small-screen half-height case, for example 800 by 600; a 1000 by 600 image
                    // falls outside the width range and keeps the plain header.
                    it.height in 500..800 && it.width in 640..800 && !isLargeScreen -> {
                        headerViewModel.type = ModelType.HALF_HEIGHT_HEADER
                        mutableList.add(
                            0,
                            ArticleNativeTextModel(content, isArticleTextSelectable, ModelType.CAPTION)
                        )
                    }
                }
            }
            ?: run {
                // Reached only with no image or fewer than 500 words, since also otherwise returns
                // the non-null image.
                headerViewModel.type = ModelType.NO_IMAGE_HEADER
            }

        // Any path that ends on the plain header still shows the image, as a separate item placed
        // right after the header.
        if (headerViewModel.type == ModelType.NO_IMAGE_HEADER && firstImage != null) {
            mutableList.add(0, ArticleNativeImageModel(firstImage, isFaceCropEnabled, isArticleTextSelectable))
        }

        mutableList.add(0, headerViewModel)
    }

    /**
     * postValue allows calls from any thread; when several values are posted before the main
     * thread runs, observers may receive only the last one.
     */
    fun postError(readerError: ReaderError) {
        errorLiveData.postValue(readerError)
    }

    fun onSwipe(position: Int) {
        // Negative or out-of-range positions are ignored.
        if (position >= 0) {
            articles.getOrNull(position)?.also {
                // switchArticle must run before setCurrentArticle because it compares against, and
                // closes, the article that is still current.
                switchArticle(currentArticle, it)
                setCurrentArticle(it)
                articleIndex = position
            }
        }
    }

    fun openArticle(article: IArticle) {
        // Looks the article up with equals; an article not in articles is ignored.
        articles.indexOf(article).takeIf { it >= 0 }?.also {
            switchArticle(currentArticle, article)
            setCurrentArticle(article)
            articleIndex = it
        }
    }

    fun switchArticle(currentArticle: IArticle?, nextArticle: IArticle) {
        // Selecting an article with the same id sends no close or change events and leaves
        // firstPageLiveData unchanged.
        if (currentArticle?.id == nextArticle.id) return
        if (currentArticle != null) {
            notifyArticlesClosed(currentArticle)
        }
        readerSession.readerListener?.onArticleChange(nextArticle)
        firstPageLiveData.value = nextArticle.firstPage
    }

    fun setCurrentArticle(article: IArticle?) {
        // A null bookmark state shows as not bookmarked.
        bookmarkedLiveData.value = article?.isBookmarked == true
        currentArticle = article
        // postValue delivers the audio flag later on the main thread, while the bookmark and
        // toolbar values are set immediately.
        audioSource.postValue(article?.hasAudio)
        // Built after currentArticle is assigned, so the subclass sees the new article.
        toolbarLiveData.value = buildToolbarModel()
    }

    fun shareArticle() {
        currentArticle?.also {
            readerSession.readerListener?.onShareClicked(it)
        }
    }

    fun toggleBookmark() {
        currentArticle?.also {
            // A null state counts as false, so the first toggle marks the article bookmarked. The
            // local flag and LiveData change before the listener answers, and refreshPage runs
            // only from its success callback.
            it.isBookmarked = !(it.isBookmarked == true)
            bookmarkedLiveData.value = it.isBookmarked == true
            readerSession.readerListener?.onArticleBookMarkClicked(it, true, object : BaseListener<Boolean> {
                override fun onSuccessListener(data: Boolean) {
                    super.onSuccessListener(data)
                    refreshPage()
                }
            })
        }
    }

    abstract fun refreshPage()

    abstract fun buildToolbarModel(): ToolbarModel

    fun isTextSizeMin(): Boolean {
        // The text size multiplier has bounds 0.5 to 1.5 and defaults to 1.0; line spacing uses
        // 1.0 to 2.0 with a default of 1.5. The step methods below apply no bound themselves.
        return (textSizeLiveData.value ?: 1.0) <= 0.5
    }

    fun isTextSizeMax(): Boolean {
        return (textSizeLiveData.value ?: 1.0) >= 1.5
    }

    fun isLineSpacingMin(): Boolean {
        return (lineSpacingLiveData.value ?: 1.5) <= 1.0
    }

    fun isLineSpacingMax(): Boolean {
        return (lineSpacingLiveData.value ?: 1.5) >= 2.0
    }

    fun setDisplayMode(displayMode: DisplayMode) {
        // Preferences are saved only when the mode actually changes.
        if (displayMode != displayModeLiveData.value) {
            displayModeLiveData.value = displayMode
            savePreferences()
        }
    }

    fun isAutoDisplayModeDisabled(): Boolean {
        return !readerSession.readerSettings.shouldEnableAutoDisplayMode
    }

    fun increaseTextSize() {
        // Each step is 0.1F widened to Double, about 0.10000000149; notifySettingsUpdated rounds
        // the multiplier to whole tenths.
        textSizeLiveData.value = (textSizeLiveData.value ?: 1.0) + 0.1F
    }

    fun decreaseTextSize() {
        textSizeLiveData.value = (textSizeLiveData.value ?: 1.0) - 0.1F
    }

    fun increaseLineSpacing() {
        lineSpacingLiveData.value = (lineSpacingLiveData.value ?: 1.5) + 0.1F
    }

    fun decreaseLineSpacing() {
        lineSpacingLiveData.value = (lineSpacingLiveData.value ?: 1.5) - 0.1F
    }

    fun loadPreferences() {
        // DisplayMode.valueOf throws IllegalArgumentException if the stored name matches no
        // constant. A stored AUTO is shown as LIGHT when the session disables auto mode, and it
        // stays AUTO in preferences until another mode is saved.
        preferences.getString(SharedPrefKeys.DISPLAY_CONFIG.key, DisplayMode.AUTO.toString())?.also {
            val displayConfig = DisplayMode.valueOf(it)
            displayModeLiveData.value =
                when {
                    isAutoDisplayModeDisabled() && displayConfig == DisplayMode.AUTO -> DisplayMode.LIGHT
                    else -> displayConfig
                }
        }

        // Stored as Float and widened to Double for the LiveData.
        lineSpacingLiveData.value = preferences.getFloat(SharedPrefKeys.LINE_SPACING_CONFIG.key, 1.5F).toDouble()

        textSizeLiveData.value = preferences.getFloat(SharedPrefKeys.TEXT_SIZE_CONFIG.key, 1.0F).toDouble()
    }

    fun savePreferences() {
        // Writes all three settings in one edit with apply, which persists them asynchronously;
        // null LiveData values fall back to the same defaults that loadPreferences uses.
        preferences.edit()
            .putString(SharedPrefKeys.DISPLAY_CONFIG.key, displayModeLiveData.value?.toString() ?: DisplayMode.AUTO.toString())
            .putFloat(SharedPrefKeys.LINE_SPACING_CONFIG.key, lineSpacingLiveData.value?.toFloat() ?: 1.5F)
            .putFloat(SharedPrefKeys.TEXT_SIZE_CONFIG.key, textSizeLiveData.value?.toFloat() ?: 1.0F)
            .apply()
    }

    fun notifyTextToPlayState(state: TextToPlayState) {
        // Uses the article captured by createTextToPlayModel; nothing is sent until such a model
        // has been built.
        textToPlayArticle?.also { readerSession.readerListener?.onTextToPlayStateChanged(it, state) }
    }

    fun notifyArticleOpened() {
        (currentArticle ?: articles.takeIf { it.isNotEmpty() }?.get(0))
            ?.also {
                readerSession.readerListener?.onArticlesOpened(it)
                firstPageLiveData.value = it.firstPage
            }
    }

    private fun notifyArticlesClosed(currentArticle: IArticle) {
        readerSession.readerListener?.onArticlesClosed(currentArticle)
    }

    fun notifySettingsUpdated(firstOpening: Boolean) {
        // Converts the multipliers to integer steps: text size 1.0 gives 10 - 5 = 5 and line
        // spacing 1.5 gives 15 - 10 = 5, so the bounds 0.5..1.5 and 1.0..2.0 both map to 0..10.
        // Nothing is sent unless firstOpening is true.
        val textSize = textSizeLiveData.value ?: 1.0
        val lineSpacing = lineSpacingLiveData.value ?: 1.5
        if (firstOpening) {
            readerSession.readerListener?.articleReaderSettingUpdated(
                displayModeLiveData.value ?: DisplayMode.AUTO,
                (textSize * 10.0).roundToInt() - 5,
                (lineSpacing * 10.0).roundToInt() - 10
            )
        }
    }

    fun openIssue(articleParentIssueModel: ArticleParentIssueModel) {
        readerSession.readerListener?.onOpenIssue(articleParentIssueModel)
    }

    override fun onCleared() {
        // Closes the current article and clears the shared OrTextView listener set in init, whose
        // lambda refers to this ViewModel.
        super.onCleared()
        currentArticle?.also {
            notifyArticlesClosed(it)
        }
        OrTextView.clickListener = null
    }

    companion object {}

    /**
     * Type of the values held by articleLiveData: either a loaded product or a reader error.
     */
    sealed class LoadResult {

        class ProductLoaded(private val product: Product) : LoadResult()

        class ErrorResult(val error: ReaderError) : LoadResult()
    }
}
