/*
 * Holds a possibly null ReaderSession in a ViewModel built through the companion factory, and
 * closes that session when the ViewModel is cleared.
 */
package evdarix.onereader

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.evdarix.onereader.data.session.ReaderSession

/**
 * ViewModel holding the [ReaderSession].
 *
 * [onCleared] closes the session automatically when the ViewModel is cleared.
 */
class ReaderSessionViewModel(val session: ReaderSession?) : ViewModel() {
    companion object {
        class SessionViewModelFactory(
            private val session: ReaderSession?
        ) : ViewModelProvider.Factory {
            /**
             * The cast is unchecked: create returns a ReaderSessionViewModel whatever modelClass
             * is requested.
             */
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = ReaderSessionViewModel(session) as T
        }

        fun factory(session: ReaderSession?): ViewModelProvider.Factory = SessionViewModelFactory(session)
    }

    public override fun onCleared() {
        super.onCleared()
        closeSession()
    }

    /**
     * Returns null and closes nothing when session is null.
     */
    fun closeSession() = session?.close()
}
