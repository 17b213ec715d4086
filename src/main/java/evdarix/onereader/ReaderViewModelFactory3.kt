/*
 * Supplies ViewModelProvider with a ReaderViewModel built from a fixed session and display mode.
 */
package evdarix.onereader

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.evdarix.onereader.data.DisplayMode
import com.evdarix.onereader.data.session.ReaderSession

class ReaderViewModelFactory3(
  val readerSession: ReaderSession,
  val displayMode: DisplayMode
) : ViewModelProvider.Factory {

  @Suppress("UNCHECKED_CAST")
  override fun <T : ViewModel> create(modelClass: Class<T>): T {
    // modelClass is ignored, so a ReaderViewModel is returned for any requested class.
    return ReaderViewModel(readerSession, displayMode) as T
  }

}
