/*
 * Rebuilds an HTML box from the fragment arguments that newInstance wrote, then asks a
 * fragment-scoped view model for the unpacked index file and shows its state. While loading, a
 * spinner shows; on success the file URL goes into the web view; on failure an error view appears.
 * The web view is kept in a field only so onDestroyView can destroy it.
 */
package evdarix.onereader

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.os.BundleCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.evdarix.onereader.R
import com.evdarix.onereader.data.product.BoxFrame
import com.evdarix.onereader.data.product.HTMLBox

/**
 * Shows an HTML box over the pages: its zip archive is unpacked by [HtmlArchiveLoader] (through
 * [HtmlFileViewModel]) and its index page opened in a web view. The close button leaves it.
 */
class HtmlFragment : Fragment() {

    private var webView: WebView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.or_web_view, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.webCloseButton).setOnClickListener { parentFragmentManager.popBackStack() }
        val progress = view.findViewById<View>(R.id.webProgress)
        val error = view.findViewById<View>(R.id.webError)
        val webView = view.findViewById<WebView>(R.id.webView).also { this.webView = it }
        webView.setUp { progress.isVisible = false }

        val arguments = requireArguments()
        // A missing frame becomes an all-zero frame and a missing archive path becomes an empty
        // string; the second box argument is always null here.
        val box = HTMLBox(
            BundleCompat.getSerializable(arguments, FRAME_KEY, BoxFrame::class.java) ?: BoxFrame(0f, 0f, 0f, 0f),
            null,
            arguments.getString(ARCHIVE_KEY).orEmpty(),
            arguments.getString(INDEX_KEY),
        )
        // ViewModelProvider calls the factory only when no view model exists yet for this
        // fragment, so after a configuration change the earlier load is reused rather than started
        // again.
        val viewModel = ViewModelProvider(this, HtmlViewModelFactory(box, HtmlArchiveLoader(requireContext())))[HtmlFileViewModel::class.java]
        // Observing with the view's lifecycle removes the observer in onDestroyView, so a
        // recreated view does not collect a second one.
        viewModel.state.observe(viewLifecycleOwner) { state ->
            when (state) {
                is HtmlFileViewModel.HtmlFileState.Loading -> progress.isVisible = true
                is HtmlFileViewModel.HtmlFileState.SUCCESS -> webView.loadUrl(Uri.fromFile(state.htmlFile).toString())
                is HtmlFileViewModel.HtmlFileState.Failure -> {
                    progress.isVisible = false
                    error.isVisible = true
                }
                // A null state, before any value is posted, changes nothing.
                null -> Unit
            }
        }
    }

    override fun onDestroyView() {
        // The web view is destroyed together with the view hierarchy and the field is cleared, so
        // a later view gets a fresh one.
        webView?.destroy()
        webView = null
        super.onDestroyView()
    }

    companion object {
        private const val FRAME_KEY = "frame"
        private const val ARCHIVE_KEY = "htmlZipFilePath"
        private const val INDEX_KEY = "indexPath"

        fun newInstance(box: HTMLBox) = HtmlFragment().apply {
            arguments = Bundle().apply {
                putSerializable(FRAME_KEY, box.frame)
                putString(ARCHIVE_KEY, box.htmlZipFilePath)
                putString(INDEX_KEY, box.indexPath)
            }
        }
    }
}
