/*
 * Shows an authenticated web page in a WebView hosted by Compose and driven by a view model's
 * state. onCreate gets the view model and sends Created, and onViewCreated copies each state from
 * the view model's stateFlow into pageState while the view is at least STARTED. The composable
 * reads pageState: it adds the WebView once a state exists and shows a spinner until the page is
 * loaded. With a user token, the WebView loads a link built from that token and the "url"
 * argument; without one, it sends LoginRequested and opens login once.
 */
package com.evdarix.app.webview

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.ViewModelProvider
import com.evdarix.letsencrypt.rootstore.TrustedCertificateStore
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.mlks.core.KSRootActivity
import com.evdarix.mlks.module.base.KSModuleInterface
import com.evdarix.mlks.module.base.KSWebViewClient
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch

@AndroidEntryPoint
open class AuthenticatedWebViewFragment : Hilt_AuthenticatedWebViewFragment(), KSModuleInterface {

    private lateinit var viewModel: AuthenticatedViewModel

    /**
     * Holds the latest collected state and stays null until the first emission, so no WebView is
     * created before then.
     */
    private var pageState = mutableStateOf<AuthenticatedViewModel.AuthenticatedState?>(null)

    @Inject
    @JvmField
    var trustedCertificateStore: TrustedCertificateStore? = null

    companion object {
        private val TAG: String = AuthenticatedWebViewFragment::class.java.simpleName

        const val URL = "url"
        const val TITLE = "title"

        /**
         * The url goes under URL and becomes the "r" query parameter in updateWebView; a null
         * title makes onResume show the toolbar logo instead of a title.
         */
        fun newInstance(url: String, title: String?): AuthenticatedWebViewFragment {
            return AuthenticatedWebViewFragment().apply {
                arguments = Bundle().also {
                    it.putString(URL, url)
                    it.putString(TITLE, title)
                }
            }
        }

        @Composable
        private fun composeThemedContent(fragment: AuthenticatedWebViewFragment) {
            MaterialTheme {
                composeContent(fragment)
            }
        }

        @Composable
        private fun composeContent(fragment: AuthenticatedWebViewFragment) {
            // Reads go through state.value.value, which reads the fragment's pageState itself, so
            // each new collected state recomposes this content.
            val state = remember { mutableStateOf(fragment.pageState) }
            Box(
                modifier = Modifier,
                contentAlignment = Alignment.Center) {
                if (state.value.value != null) {
                    AndroidView(
                        factory = { context ->
                            createWebView(fragment, context)
                        },
                        update = { view ->
                            updateWebView(fragment, state, view)
                        }
                    )
                }
                // The spinner is centred over the WebView while there is no state yet or
                // isPageLoaded is not true.
                if (state.value.value?.isPageLoaded != true) {
                    CircularProgressIndicator()
                }
            }
            // This is checked during composition, so it runs on every recomposition where a
            // cancelled login still has no token.
            if (state.value.value?.loginRequestCancelled == true && state.value.value?.userToken == null) {
                fragment.onCanceled()
            }
        }

        private fun createWebView(fragment: AuthenticatedWebViewFragment, context: Context): WebView {
            return WebView(context).apply {
                layoutParams =
                    ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                settings.useWideViewPort = true
                settings.loadWithOverviewMode = true
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.cacheMode = WebSettings.LOAD_DEFAULT
                settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
                // Page completion only reports PageLoaded; the view model decides isPageLoaded,
                // which hides the spinner and stops updateWebView from loading the page again.
                webViewClient = object : KSWebViewClient(fragment.requireActivity()) {
                    override fun onPageFinished(view: WebView, url: String) {
                        fragment.viewModel.onEvent(AuthenticatedViewModel.AuthenticatedEvent.PageLoaded)
                    }
                }
            }
        }

        /**
         * AndroidView calls this after the factory and again whenever the state it reads changes,
         * so the branches must tolerate repeated calls with the same state.
         */
        private fun updateWebView(
            fragment: AuthenticatedWebViewFragment,
            state: MutableState<MutableState<AuthenticatedViewModel.AuthenticatedState?>>,
            view: WebView
        ) {
            when {
                state.value.value?.userToken != null -> {
                    val uri = Uri.Builder()
                        .scheme("https")
                        .authority("www.magazine.example")
                        .appendPath("magic")
                        .appendPath("link")
                        .appendQueryParameter("t", state.value.value?.userToken)
                        .appendQueryParameter("r", fragment.requireArguments().getString(URL))
                        .appendQueryParameter("webview", "1")
                        .build()
                    // A WebView loads a token once, and again whenever the view model marks the page
                    // unloaded; the update that follows PageLoaded does not load it again.
                    if (view.tag != state.value.value?.userToken || state.value.value?.isPageLoaded != true) {
                        // The tag records which token was last loaded into this WebView and is
                        // compared on later updates.
                        view.tag = state.value.value?.userToken
                        Log.d(TAG, "Loading $uri")
                        view.loadUrl(uri.toString())
                    }
                }
                // This branch runs only when there is no token and login has not yet been
                // requested. LoginRequested is sent before login opens so that later updates skip
                // this branch. With no token and a login already requested, nothing happens.
                state.value.value?.loginRequested != true -> {
                    fragment.viewModel.onEvent(AuthenticatedViewModel.AuthenticatedEvent.LoginRequested)
                    (fragment.activity as KSRootActivity).goToLogin(false)
                }
            }
        }
    }

    override fun getTitle(ctx: Context): String? = requireArguments().getString(TITLE)

    /**
     * The default leaves the screen through the activity's back handling; subclasses can override
     * this.
     */
    open fun onCanceled() {
        activity?.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model and the Created event, which carries the activity, are set up only when
        // the host is a KSRootActivity.
        val rootActivity = requireActivity() as? KSRootActivity ?: return
        viewModel = ViewModelProvider(this).get(AuthenticatedViewModel::class.java)
        viewModel.onEvent(AuthenticatedViewModel.AuthenticatedEvent.Created(rootActivity))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return ComposeView(requireContext()).apply {
            setContent {
                composeThemedContent(this@AuthenticatedWebViewFragment)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val rootActivity = requireActivity() as? KSRootActivity ?: return
        // A title argument becomes the activity title; without one, the toolbar logo is shown.
        getTitle(rootActivity)?.let {
            rootActivity.title = it
        } ?: run {
            rootActivity.setToolbarLogo()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops when the view drops below STARTED and restarts when it returns.
            // Each restart delivers the flow's current values into pageState again.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.stateFlow.collect {
                    pageState.value = it
                }
            }
        }
    }
}
