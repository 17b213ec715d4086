/*
 * Ignores the requested class and always builds an ArticlesReaderViewModel from the session, page
 * index and preferences given at construction. Because the cast is unchecked, callers must request
 * that class.
 */
package evdarix.onereader

import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.evdarix.onereader.data.session.ReaderSession

class ReaderViewModelFactory(
    private val readerSession: ReaderSession,
    private val pageIndex: Int,
    private val sharedPreferences: SharedPreferences
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return ArticlesReaderViewModel(
            readerSession,
            pageIndex,
            sharedPreferences
        ) as T
    }
}
