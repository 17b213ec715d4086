/*
 * Loads an HTMLBox into a file once, when the view model is created, and exposes progress as
 * observable state. The loader's callback goes through onHtmlFileLoaded, which maps a null file to
 * Failure and any file to SUCCESS.
 */
package evdarix.onereader

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evdarix.onereader.data.product.HTMLBox
import java.io.File

class HtmlFileViewModel(
        private val htmlBox: HTMLBox,
        private val htmlFileDecompressProvider: HtmlArchiveLoader
) : ViewModel() {

    sealed class HtmlFileState {
        object Loading : HtmlFileState()
        data class SUCCESS(val htmlFile: File) : HtmlFileState()
        object Failure : HtmlFileState()
    }

    private val _state = MutableLiveData<HtmlFileState>()
    val state: LiveData<HtmlFileState>
        get() = _state

    init {
        loadHtml()
    }

    private fun loadHtml() {
        // Loading is set before the load starts, so a loader that calls back at once still ends on
        // its result.
        _state.value = HtmlFileState.Loading
        htmlFileDecompressProvider.loadHtml(htmlBox) { file -> onHtmlFileLoaded(this, file) }
    }

    companion object {
        /**
         * LiveData's value setter must run on the main thread, so the loader must call back there.
         */
        fun onHtmlFileLoaded(viewModel: HtmlFileViewModel, htmlFile: File?) {
            if (htmlFile == null) {
                viewModel._state.value = HtmlFileState.Failure
            } else {
                viewModel._state.value = HtmlFileState.SUCCESS(htmlFile)
            }
        }
    }
}
