/*
 * Creates the summary screen's view model from the session, asset, search and preference inputs
 * captured at construction. ViewModelProvider calls create when it needs a new instance.
 */
package evdarix.onereader

import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.evdarix.onereader.data.session.ReaderSession
import com.evdarix.onereader.feature.search.SearchProvider

/**
 * modelClass is never checked. Every call builds a new SummaryViewModel and casts it to T without
 * a type check.
 */
@Suppress("UNCHECKED_CAST")
class SummaryViewModelFactory(
    val readerSession: ReaderSession,
    val assetsRepository: AssetsRepository,
    val searchProvider: SearchProvider?,
    val sharedPreferences: SharedPreferences,
    val enableFilter: Boolean,
    val noFilterRubricTitle: String,
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return SummaryViewModel(
            readerSession,
            assetsRepository,
            searchProvider,
            sharedPreferences,
            enableFilter,
            noFilterRubricTitle,
        ) as T
    }
}
