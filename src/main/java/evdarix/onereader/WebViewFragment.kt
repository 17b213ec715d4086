package evdarix.onereader

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.core.os.BundleCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.evdarix.onereader.R

/**
 * Shows a URI of the reader (a video or audio box's file or URL) in a web view over the pages:
 * full screen, or as a panel at the bottom. The close button leaves it.
 */
class WebViewFragment : Fragment() {

    private var webView: WebView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.or_web_view, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val arguments = requireArguments()
        if (!arguments.getBoolean(FULL_SCREEN_KEY, true)) {
            view.findViewById<View>(R.id.webContainer).layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                resources.getDimensionPixelSize(R.dimen.or_web_view_panel_height),
                Gravity.BOTTOM,
            )
        }
        view.findViewById<View>(R.id.webCloseButton).setOnClickListener { parentFragmentManager.popBackStack() }
        val progress = view.findViewById<View>(R.id.webProgress)
        webView = view.findViewById<WebView>(R.id.webView).also {
            it.setUp { progress.isVisible = false }
            BundleCompat.getParcelable(arguments, URI_KEY, Uri::class.java)?.let { uri -> it.loadUrl(uri.toString()) }
        }
    }

    override fun onDestroyView() {
        webView?.destroy()
        webView = null
        super.onDestroyView()
    }

    companion object {
        private const val URI_KEY = "uri"
        private const val FULL_SCREEN_KEY = "fullScreen"

        fun newInstance(uri: Uri, fullScreen: Boolean) = WebViewFragment().apply {
            arguments = Bundle().apply {
                putParcelable(URI_KEY, uri)
                putBoolean(FULL_SCREEN_KEY, fullScreen)
            }
        }
    }
}

/**
 * Lets the web view play the reader's media and read the files of the issue (file: URIs), and
 * calls [onLoaded] once a page is loaded.
 */
@SuppressLint("SetJavaScriptEnabled")
internal fun WebView.setUp(onLoaded: () -> Unit) {
    settings.javaScriptEnabled = true
    settings.allowFileAccess = true
    settings.domStorageEnabled = true
    settings.mediaPlaybackRequiresUserGesture = false
    webViewClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String?) = onLoaded()
    }
}
