/*
 * Shows one feed article, looked up in Realm by its mid, as generated HTML in a WebView and keeps
 * the view in step with the stored object. onCreate resolves the mid from arguments or saved
 * state, pops the screen if no article matches, and registers a change listener that reloads the
 * HTML when the content field changes. onViewCreated then configures the WebView, attaches
 * WebClient and the JSInterface bridge, and does the first load. WebClient hands link navigations
 * to openUrl, which opens them in the external browser or in WebActivity rather than in the
 * article view, while JS callbacks and the options menu route sign-in, sign-up and sharing through
 * the activity's app configuration.
 */
package com.evdarix.mlks.module.feed.article

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.content.ContextCompat

import com.evdarix.lib.mlkc.model.feed.KCFeedArticle
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.mlks.R
import com.evdarix.mlks.WebActivity
import com.evdarix.mlks.core.KSApplication
import com.evdarix.mlks.core.events.KSEvent
import com.evdarix.mlks.databinding.ScreenArticleFragmentBinding
import com.evdarix.mlks.module.base.KSFragment
import com.evdarix.mlks.utils.Utils.displayAccountModule

import io.realm.ObjectChangeSet

class ArticleFragment : KSFragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView, so it is null whenever the view is gone;
     * loadArticleHtml uses a safe call for that reason.
     */
    private var binding: ScreenArticleFragmentBinding? = null

    /**
     * Read from the arguments on first creation and from the saved state afterwards, and written
     * back in onSaveInstanceState.
     */
    var articleMid: String? = null
    /**
     * When true, the mid is reported to the feeds manager in onCreate and reset to null in
     * onDestroy; both newInstance factories set it to true.
     */
    var isFromDeeplink = false

    var menu: Menu? = null
    var shareItem: MenuItem? = null

    /**
     * When false, the home button reloads the article HTML instead of leaving the screen.
     */
    var atArticleRoot = true

    /**
     * Only assigned when the Realm lookup in onCreate finds a match, which is why onViewCreated
     * and onDestroy check isInitialized first.
     */
    lateinit var article: KCFeedArticle

    inner class WebClient : WebViewClient() {

        fun cleanUrl(url: String): String {
            return url.replace("about:/", "").replace("%22", "")
        }

        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            val cleanedUrl = cleanUrl(url)

            openUrl(cleanedUrl)

            // Returning true keeps this WebView on the article, since openUrl has already started
            // a separate screen for the link.
            return true
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val cleanedUrl = cleanUrl(request.url.toString())

            if (!cleanedUrl.contains("player.vimeo")) { // player.vimeo links are not opened
                openUrl(cleanedUrl)
            }

            // Returning true for vimeo player links as well means the WebView does not navigate to
            // them either.
            return true

        }
    }

    private fun openUrl(cleanedUrl: String) {
        // Both schemes of the paid.outbrain host go to the system browser; every other cleaned URL
        // goes to WebActivity.
        if (cleanedUrl.startsWith("https://paid.outbrain")
            || cleanedUrl.startsWith("http://paid.outbrain")
        ) {
            // Outbrain links are opened in an external browser
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(cleanedUrl))
            rootActivity.startActivity(i)
        } else {
            // Open the internal WebView for link
            val intent = Intent(rootActivity, WebActivity::class.java)
            intent.putExtra("URL", cleanedUrl)
            // The screen title falls back to "Article" when the article has no feed or the feed
            // has no title.
            val title = article.feed?.title ?: "Article"
            intent.putExtra("TITLE", title)
            rootActivity.startActivity(intent)
        }
    }

    /**
     * Registered on the WebView as window.app in onViewCreated, so page scripts can call
     * clickConnection and clickSubscribe.
     */
    inner class JSInterface {

        @JavascriptInterface
        fun clickConnection() {
            // JavascriptInterface methods run on a WebView background thread, so the handling is
            // posted to the UI thread.
            rootActivity.runOnUiThread {
                handleSignIn(this@ArticleFragment)
            }
        }

        @JavascriptInterface
        fun clickSubscribe() {
            rootActivity.runOnUiThread {
                handleSignUp(this@ArticleFragment)
            }
        }

        private fun handleSignIn(articleFragment: ArticleFragment) {
            // The configured factory may return null; when the ?.invoke() chain yields null, the
            // account module is shown instead.
            articleFragment.rootActivity.appConfiguration.articleFeedConfiguration.onSignInClickListener(articleFragment.rootActivity)?.invoke()
                ?: run {
                    displayAccountModule(articleFragment.rootActivity, false)
                }
        }

        private fun handleSignUp(articleFragment: ArticleFragment) {
            articleFragment.rootActivity.appConfiguration.articleFeedConfiguration.onSignUpClickListener(articleFragment.rootActivity)
                ?.invoke()
                ?: run {
                    // Without a custom listener, the subscribe page is loaded into the article
                    // WebView itself and the menu is cleared so the share item no longer shows
                    // there.
                    articleFragment.binding!!.screenArticleFragmentWebview.loadUrl(articleFragment.rootActivity.appConfiguration.rssGetSubscribeUrl())
                    articleFragment.releaseMenu()
                }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the article lookup, so it happens even when the screen is popped for a
        // missing article.
        this.rootActivity.appConfiguration.updateIdfa(this.rootActivity)
        this.setHasOptionsMenu(true)
        if (savedInstanceState == null) {
            articleMid = arguments?.getString(ARTICLE_MID)
            isFromDeeplink = arguments?.getBoolean("isFromDeeplink", false) ?: false
        } else {
            articleMid = savedInstanceState.getString(ARTICLE_MID)
            isFromDeeplink = savedInstanceState.getBoolean("isFromDeeplink", false)
        }
        if (isFromDeeplink) {
            val app = context?.applicationContext
            if (app is KSApplication) {
                app.dependencies.feedsManager.updateDeeplinkArticleMid(articleMid)
            }
        }
        // findFirst returns null when no stored article matches articleMid.
        val article = Utils.getRealmInstance()
                .where(KCFeedArticle::class.java)
                .equalTo("mid", articleMid)
                .findFirst()
        if (article == null) {
            // onCreate runs inside the transaction that shows this screen, where a back press
            // throws, so the pop is queued to run after it.
            parentFragmentManager.popBackStack()
            return
        }
        this.article = article
        // The listener stays registered until onDestroy removes all listeners on this object.
        article.addChangeListener<KCFeedArticle> { obj, changeSet ->
            onArticleChanged(obj, changeSet)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        this.menu = menu
        // The item has an empty title and is shown by its icon only, in the action bar when there
        // is room.
        this.shareItem = this.menu!!.add("")
        this.shareItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        context?.let { context: Context ->
            val drawable = ContextCompat.getDrawable(context, R.drawable.ic_share)
            if (mRootActivity != null && drawable != null) {
                val tintColor = mRootActivity!!.appConfiguration.navigationTintColorComplement()
                // SRC_IN paints the drawable in the tint color while keeping its alpha shape;
                // without a root activity the icon keeps its own colors.
                drawable.colorFilter = PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
            }
            this.shareItem?.icon = drawable
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        this.binding = ScreenArticleFragmentBinding.inflate(inflater, container, false);
        return this.binding!!.root;
    }


    override fun onDestroy() {
        releaseMenu()
        // A screen popped in onCreate never assigned the article, so there are no listeners to
        // remove.
        if (::article.isInitialized) {
            article.removeAllChangeListeners()
        }
        val app = context?.applicationContext
        (app as KSApplication).dependencies.feedsManager.updateDeeplinkArticleMid(null)
        super.onDestroy()
    }

    override fun onDestroyView() {
        // The WebView is destroyed while the binding still holds it; binding is nulled afterwards
        // so later change callbacks find no view to load into.
        binding!!.screenArticleFragmentWebview.destroy()
        super.onDestroyView()
        binding = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val shareItem = this.shareItem
        if (shareItem != null && item.itemId == shareItem.itemId) {
            // Sized for the article and, when present, its feed.
            val params = HashMap<String?, Any>(2)
            params["KCFeedArticle"] = article
            // The feed is added to the share event when the article has one.
            article.feed?.let { params["KCFeed"] = it }
            rootActivity.kSEvents.onNext(KSEvent(KSEvent.Event.RSS_FEED_ARTICLE_SHARE, params))
            rootActivity.appConfiguration.rssShareArticle(rootActivity, article)
            return false
        }
        if (item.itemId == android.R.id.home) {
            // At the root the default home handling applies; otherwise the navigation history is
            // dropped and the article HTML reloaded in place.
            if (atArticleRoot) {
                return super.onOptionsItemSelected(item)
            } else {
                atArticleRoot = true
                binding!!.screenArticleFragmentWebview.clearHistory()
                loadArticleHtml()
                return true
            }
        } else {
            return super.onOptionsItemSelected(item)
        }
    }

    override fun onSaveInstanceState(bundle: Bundle) {
        // Saved under the same keys the arguments use, so onCreate reads either source the same
        // way.
        bundle.putString(ARTICLE_MID, articleMid)
        bundle.putBoolean("isFromDeeplink", isFromDeeplink)
        super.onSaveInstanceState(bundle)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // onCreate may have popped the screen without an article; the view is then left
        // unconfigured.
        if (!::article.isInitialized) return
        rootActivity.title = article.feed?.let {
            rootActivity.appConfiguration.rssTitleForCategory(rootActivity, it)
        } ?: "Article"
        CookieManager.getInstance().setAcceptThirdPartyCookies(binding!!.screenArticleFragmentWebview, true)
        // JavaScript must be on for the page to reach the app bridge added below.
        binding!!.screenArticleFragmentWebview.settings.javaScriptEnabled = true
        binding!!.screenArticleFragmentWebview.settings.defaultFontSize = 18
        binding!!.screenArticleFragmentWebview.settings.domStorageEnabled = true
        // LOAD_CACHE_ELSE_NETWORK serves cached resources even when stale and only goes to the
        // network when nothing is cached.
        binding!!.screenArticleFragmentWebview.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        binding!!.screenArticleFragmentWebview.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        binding!!.screenArticleFragmentWebview.addJavascriptInterface(JSInterface(), "app")
        binding!!.screenArticleFragmentWebview.webViewClient = WebClient()

        // The first load comes after the client and bridge are set, so links and JS calls from the
        // initial HTML are already handled.
        loadArticleHtml()
    }

    private fun releaseMenu() {
        shareItem = null
        // Clearing removes the share item; dropping the references means onOptionsItemSelected no
        // longer matches it.
        menu?.clear()
        menu = null
    }

    // Reloads the article html when the content of the object has changed
    fun onArticleChanged(obj: KCFeedArticle?, changeSet: ObjectChangeSet?) {
        changeSet?.let {
            // Only changes to content trigger a reload; other field changes and a null change set
            // are ignored.
            if (it.isFieldChanged("content")) {
                loadArticleHtml()
            }
        }
    }

    fun loadArticleHtml() {
        // The asset folder as base URL lets relative paths in the generated HTML resolve to
        // bundled assets.
        binding?.screenArticleFragmentWebview?.loadDataWithBaseURL(
            "file:///android_asset/",
            mConfiguration.articleFeedConfiguration.getArticleHtml(rootActivity, article), "text/html", "UTF-8", null
        )
    }

    companion object {
        const val ARTICLE_MID = "ARTICLE_MID"

        public fun newInstance(article: KCFeedArticle): ArticleFragment {
            // Delegates so both factories build identical arguments.
            return newInstance(article.mid)
        }

        public fun newInstance(articleMid: String): ArticleFragment {
            val articleFragment = ArticleFragment()
            val args = Bundle()
            args.putString(ARTICLE_MID, articleMid)
            args.putBoolean("isFromDeeplink", true)
            articleFragment.arguments = args
            return articleFragment
        }
    }
}
