package com.evdarix.mlks.module.base

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import com.google.android.material.snackbar.Snackbar
import com.evdarix.letsencrypt.rootstore.TrustedCertificateStore
import com.evdarix.mlks.R
import com.evdarix.mlks.databinding.FragmentBaseWebViewBinding
import com.evdarix.mlks.utils.Utils
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlin.jvm.JvmField

/**
 * Base class for web view dialog fragment. It provides methods to set the web view content as well as
 * some UI tints.
 */
@AndroidEntryPoint
abstract class KSBaseWebViewDialogFragment : Hilt_KSBaseWebViewDialogFragment() {

    /**
     * Non-null only between onCreateContentView and onDestroyView; reading binding outside that
     * window throws.
     */
    private var _binding: FragmentBaseWebViewBinding? = null

    @Inject
    @JvmField
    var trustedCertificateStore: TrustedCertificateStore? = null

    var onPageStartedListener: OnPageStartedListener?= null

    /**
     * -1 equals WebSettings.LOAD_DEFAULT. The value is kept so a mode set before the view exists
     * is applied in onViewCreated.
     */
    private var cacheMode: Int = -1

    companion object {
        val TAG: String = KSBaseWebViewDialogFragment::class.java.simpleName
    }

    /**
     * Apply theme colors
     */
    fun applyThemeColors() {
        mRootActivity?.also {
            binding.oupsTextView.setTextColor(it.appConfiguration.themeMainTintColor(requireContext()))
            binding.smileyIcon.setColorFilter(it.appConfiguration.themeMainTintColor(requireContext()))
        }
    }

    /**
     * Apply theme colors to the progress bar
     */
    fun applyProgressBarTint() {
        // The drawable is copied and mutated so the tint does not spread to other progress bars
        // sharing the same drawable state.
        val icon = binding.progressBar.indeterminateDrawable.constantState?.newDrawable()?.mutate()
        val color = PorterDuffColorFilter(
            mRootActivity!!.appConfiguration.themeMainTintColor(requireContext()),
            PorterDuff.Mode.SRC_IN
        )
        icon?.colorFilter = color
        binding.progressBar.indeterminateDrawable = icon
    }

    /**
     * The base fragment binding
     */
    protected val binding: FragmentBaseWebViewBinding
        get() = _binding!!

    fun addOnPageStartedListener(onPageStartedListener: OnPageStartedListener?) {
        this.onPageStartedListener = onPageStartedListener
    }

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a root activity or context no view is inflated and the binding stays null.
        return if (mRootActivity == null || context == null) {
            null
        } else {
            _binding = FragmentBaseWebViewBinding.inflate(inflater, container, false)
            binding.root
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        applyProgressBarTint()
        applyThemeColors()

        binding.customWebView.isVerticalScrollBarEnabled = false
        binding.customWebView.isHorizontalScrollBarEnabled = false
        binding.customWebView.webViewClient = object : KSWebViewClient(mRootActivity!!, trustedCertificateStore) {

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // Page callbacks can arrive after the fragment is detached, when requireContext()
                // would throw.
                if (isAdded) {
                    binding.progressBar.visibility = View.GONE

                    // On large screens the dialog keeps its width but is stretched to full height
                    // once a page has loaded.
                    if(Utils.isLargeScreen(requireContext())) dialog?.window?.also {
                        it.setLayout(it.attributes.width, ViewGroup.LayoutParams.MATCH_PARENT)
                    }
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                if (isAdded) binding.progressBar.visibility = View.VISIBLE

                // A listener returning true replaces the default handling; with no listener, or a
                // false result, super runs.
                onPageStartedListener?.also {
                    if (!it.onPageStarted(view, url, favicon)) {
                        super.onPageStarted(view, url, favicon)
                    }
                }?: kotlin.run { super.onPageStarted(view, url, favicon) }
            }


            // Called only after KSWebViewClient has cancelled a load whose certificate chain was
            // not trusted.
            override fun onReceivedSslError() {
                binding.errorLayout.visibility = View.VISIBLE
            }
        }
        binding.customWebView.settings.apply {
            useWideViewPort = true
            loadWithOverviewMode = true
            javaScriptEnabled = true
            domStorageEnabled = true
            // Applies a mode passed to setCacheMode before the view existed.
            setCacheMode(this@KSBaseWebViewDialogFragment.cacheMode)
            layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
        }
    }

    /**
     * Provide a new cacheMode as used by [WebSettings.setCacheMode].
     *
     * The new cacheMode will be applied to the WebView as soon as it is available.
     * @param cacheMode new cache mode to apply
     */
    fun setCacheMode(cacheMode: Int) {
        this.cacheMode = cacheMode
        // Before the view is created the mode is only stored, and onViewCreated applies it later.
        _binding?.customWebView?.settings?.also {
            it.cacheMode = cacheMode
        }
    }

    /**
     * Set the web view content with the specified URL.
     * If we are connected, it loads the url into the web view's binding. Otherwise,
     * it displays an error message depending on screen size.
     */
    fun setURL(url: String) {
        val context = context ?: return
        // Loading needs both an inflated view and a network connection; otherwise the
        // no-connection message is shown.
        if (_binding?.progressBar != null && Utils.isConnected(context)) {
            binding.customWebView.loadUrl(url)
        } else {
            // Large screens show a Toast; smaller ones show a Snackbar attached to this fragment's
            // view.
            if(Utils.isLargeScreen(context)) {
                Toast.makeText(context, R.string.ks_core_popup_no_network_connection_text, Toast.LENGTH_LONG).show()
            } else {
                val bar = Snackbar.make(requireView(), R.string.ks_core_popup_no_network_connection_text, Snackbar.LENGTH_LONG)
                val snackBarBackgroundColor = mRootActivity?.run {
                    mRootActivity!!.appConfiguration.snackbarCustomBackgroundColor(mRootActivity!!.applicationContext)
                } ?: Color.WHITE
                // White stands for "no custom colour" and is also used when there is no root
                // activity, so the default Snackbar background is kept.
                if (snackBarBackgroundColor != Color.WHITE) {
                    bar.view.setBackgroundColor(snackBarBackgroundColor)
                }
                bar.show()
            }
            binding.progressBar.visibility = View.GONE
        }
    }

    interface OnPageStartedListener {
        /**
         * Notify the host application that a page has started loading. This method
         * is called once for each main frame load so a page with iframes or
         * framesets will call onPageStarted one time for the main frame. This also
         * means that onPageStarted will not be called when the contents of an
         * embedded frame changes, i.e. clicking a link whose target is an iframe.
         * @param view The WebView that is initiating the callback.
         * @param url The url to be loaded.
         * @param favicon The favicon for this page if it already exists in the
         * database.
         * @return true if the page start was handled, false to fall back to the default handling
         */
        fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?): Boolean
    }

}
