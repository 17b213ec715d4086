/*
 * A WebView that is its own lifecycle owner, so it can observe text-size and line-spacing LiveData
 * while attached. It restyles each loaded page by injecting style elements through JavaScript.
 * Construction enables JavaScript and file and content access. It also installs a client whose
 * onPageFinished reapplies the colour theme and line spacing and measures the page's inner size.
 * Taps are mapped into page coordinates and scroll changes are turned into direction flags, and
 * both are reported through one hide-navigation listener.
 */
package com.evdarix.onereader.feature.base.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.LiveData
import com.evdarix.onereader.data.DisplayMode

@SuppressLint("SetJavaScriptEnabled")
class OrWebView : WebView, LifecycleOwner  {

    /**
     * Captured once, so setTextSizeMultiplier scales from this base rather than compounding: with
     * a base of 100, a multiplier of 1.5 gives 150 however often it is called.
     */
    private val baseTextZoom = settings.textZoom
    private var isDarkMode = false
    /**
     * Stays null until a multiplier is set, and applyLineSpacing injects nothing while it is null.
     */
    private var lineSpacingMultiplier: Double? = null
    /**
     * Both ratios stay 0 until the first page finishes and is measured, so taps before then query
     * point (0,0).
     */
    private var innerWidthRatio = 0f
    private var innerHeightRatio = 0f
    /**
     * Receives true when scrolling down, false when scrolling up or with no vertical change, and
     * null for a tap on an element other than img or div.
     */
    private var shouldHideNavListener: ((Boolean?) -> Unit)? = null

    var textSizeLiveData: LiveData<Double>? = null
        set(value) {
            field = value
            observeTextSize()
        }

    var lineSpacingLiveData : LiveData<Double>? = null
        set(value) {
            field = value
            observeLineSpacing()
        }

    /**
     * Driven only by window attachment: RESUMED on attach and DESTROYED on detach, which drops the
     * LiveData observers bound to this owner.
     */
    private val lifecycleRegistry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle = lifecycleRegistry

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Called with no argument, setDisplayMode uses AUTO, which reads night mode from the
     * configuration.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        setUpWebView()
        setDisplayMode()
    }

    private fun setUpWebView() {
        settings.javaScriptEnabled = true
        settings.allowContentAccess = true
        settings.allowFileAccess = true
        webViewClient = object : WebViewClient() {
            // Each load starts a fresh document without the injected styles, so theme and spacing
            // are reapplied here, and reading innerWidthAndHeight triggers a new measurement.
            override fun onPageFinished(view: WebView?, url: String?) {
                applyColorTheme()
                applyLineSpacing()
                innerWidthAndHeight
                super.onPageFinished(view, url)
            }
        }

        val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                // Touch coordinates are in view pixels, and the ratios convert them to page pixels
                // for elementFromPoint: a view 1080 wide and an innerWidth of 360 give 0.333, so
                // x=540 becomes 180.
                val script = "(function() { return document.elementFromPoint(${(e.x * innerWidthRatio).toInt()},${e.y * innerHeightRatio}).nodeName;})();"
                evaluateJavascript(script) {
                    // The callback gets a JSON-quoted node name such as "IMG", which is matched
                    // case-insensitively.
                    if (!it.contains("img", true) && !it.contains("div", true)) {
                        shouldHideNavListener?.invoke(null)
                    }
                }
                return false
            }
        })

        setOnTouchListener { _, motionEvent ->
            gestureDetector.onTouchEvent(motionEvent)
        }
    }

    private fun observeLineSpacing() {
        lineSpacingLiveData?.observe(this@OrWebView) { setLineSpacingMuliplier(it) }
    }

    private fun observeTextSize() {
        textSizeLiveData?.observe(this@OrWebView) { setTextSizeMultiplier(it) }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED
        observeLineSpacing()
        observeTextSize()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)

        shouldHideNavListener?.invoke(oldt < t)
    }

    // Ratios between the page's inner size and the view's measured size
    private val innerWidthAndHeight: Unit get() {
        // Posting defers the read until after layout, so measuredHeight and measuredWidth are set.
        // The callbacks receive the numbers as strings, and the height ratio is set before
        // applyHeaderPadding uses it: an innerHeight of 640 over 1920 gives 0.333.
        post {
            evaluateJavascript("(function() { return window.innerHeight;})();") {
                innerHeightRatio = it.toInt().toFloat() / measuredHeight
                applyHeaderPadding()
            }
            evaluateJavascript("(function() { return window.innerWidth;})();") {
                innerWidthRatio = it.toInt().toFloat() / measuredWidth
            }
        }
    }

    /**
     * Reports vertical scrolling as possible in both directions, and the view as a scroll
     * container, regardless of the content.
     */
    override fun canScrollVertically(direction: Int): Boolean = true
    override fun isScrollContainer(): Boolean = true

    fun setDisplayMode(displayMode: DisplayMode = DisplayMode.AUTO) {
        when (displayMode) {
            DisplayMode.AUTO -> {
                with(resources.configuration) {
                    // The mask isolates the night bits, and an undefined night mode is treated as
                    // light.
                    when (uiMode.and(Configuration.UI_MODE_NIGHT_MASK)) {
                        Configuration.UI_MODE_NIGHT_YES -> isDarkMode = true
                        Configuration.UI_MODE_NIGHT_UNDEFINED -> isDarkMode = false
                        Configuration.UI_MODE_NIGHT_NO -> isDarkMode = false
                    }
                }
            }
            DisplayMode.DARK -> isDarkMode = true
            DisplayMode.LIGHT -> isDarkMode = false
        }
        applyColorTheme()
    }

    private fun applyColorTheme() {
        // Each call appends another style element instead of replacing one. Selectors and
        // !important are the same in both themes, so the last appended theme wins.
        val javascript = "var style = document.createElement('style'); style.innerHTML = '" + (
            if (isDarkMode) "body { color:#FFF !important; background:#1F1F1F !important }" +
                            "   html { background:#1F1F1F !important }" +
                            "  aside { background:#222 !important }"

            else "body { color:#1F1F1F !important; background:#F9F9F9 !important }" +
                 "html { background:#F9F9F9 !important }" +
                 " aside { background:#F7F7F7 !important }"
        ) + "'; document.head.appendChild(style);"

        evaluateJavascript(javascript, null)
    }

    private fun applyHeaderPadding() {
        val styledAttributes = context.theme.obtainStyledAttributes(
            intArrayOf(android.R.attr.actionBarSize)
        )
        // actionBarSize is in device pixels and is scaled into page pixels: 168 × 0.333 gives
        // about 56.
        val systemBarHeight = styledAttributes.getDimension(0, 0f).toInt() * innerHeightRatio
        styledAttributes.recycle()
        val javascript = "var style = document.createElement('style'); style.innerHTML = 'header{padding-top:${systemBarHeight}px !important;};'; document.head.appendChild(style);"

        evaluateJavascript(javascript, null)
    }

    fun setHideNavListener(shouldHideNavListener: (Boolean?) -> Unit) {
        this.shouldHideNavListener = shouldHideNavListener
    }

    fun setLineSpacingMuliplier(multiplier: Double) {
        this.lineSpacingMultiplier = multiplier
        applyLineSpacing()
    }

    fun setTextSizeMultiplier(multiplier: Double) {
        // textZoom is an integer percentage, so the product is truncated: 100 × 1.25 gives 125,
        // and 100 × 1.333 gives 133.
        settings.textZoom = (baseTextZoom * multiplier).toInt()
    }

    private fun applyLineSpacing() {
        lineSpacingMultiplier?.let {
            // Uses em units on every element, so 1.5 gives line-height 1.5em; repeated calls
            // append further rules, and the latest one wins.
            val javascript = "var style = document.createElement('style'); style.innerHTML = '* {line-height: ${it}em ;}'; document.head.appendChild(style);"

            evaluateJavascript(javascript, null)
        }
    }

}
