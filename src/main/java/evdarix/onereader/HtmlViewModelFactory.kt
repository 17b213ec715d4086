/*
 * Builds an HtmlFileViewModel from the given HTML box and archive loader whatever class is
 * requested; the unchecked cast holds only when that class is asked for.
 */
package evdarix.onereader

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.evdarix.onereader.data.product.HTMLBox

internal class HtmlViewModelFactory(
    val htmlBox: HTMLBox,
    val htmlFileDecompressProvider: HtmlArchiveLoader
) :
    ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return HtmlFileViewModel(
            htmlBox,
            htmlFileDecompressProvider
        ) as T
    }
}
