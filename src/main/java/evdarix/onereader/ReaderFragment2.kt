/*
 * Base fragment that shares a ReaderSessionViewModel with its host activity. The view model is
 * built from the session ReaderSessionBinder restores from the activity intent, and its session is
 * exposed lazily as readerSession. onAttach forces this lookup at once, so a failure to restore is
 * logged and the activity finished, instead of the error surfacing later.
 */
package evdarix.onereader

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import com.evdarix.onereader.data.session.ReaderSession
import com.evdarix.onereader.data.session.ReaderSessionBinder
import com.evdarix.onereader.utils.AppLogger

abstract class ReaderFragment2 : Fragment() {

    companion object {

        private val TAG = ReaderFragment2::class.java.simpleName

        private fun resolveSession(fragment: ReaderFragment2): ReaderSession? {

            return   fragment.getViewModel().session

        }

        /**
         * Runs only when the activity's view model store has no ReaderSessionViewModel yet.
         */
        private fun createViewModelFactory(fragment: ReaderFragment2): ViewModelProvider.Factory {

            val activity = fragment.requireActivity()

            val intent = activity.intent

            val session = ReaderSessionBinder.get(intent)

            // When the intent has no session, the activity is finished but a factory built with
            // the null session is still returned, so the view model request can complete while the
            // activity closes.
            session?.let {

                return ReaderSessionViewModel.factory(it)

            }?: run {

                AppLogger.AppLogChannel.e(TAG, "ReaderSession could not be restored")
                fragment.requireActivity().finish()

                return ReaderSessionViewModel.factory(session)

            }
        }

    }

    // The view model is shared with the hosting activity
    private val viewModelLazy = activityViewModels<ReaderSessionViewModel> { createViewModelFactory(this) }

    /**
     * Cached after the first read, so it reflects the view model's session at that moment.
     */
    private val sessionLazy: kotlin.Lazy<ReaderSession?> = lazy { resolveSession(this) }

    private fun getViewModel(): ReaderSessionViewModel {

        return viewModelLazy.value

    }

    val readerSession: ReaderSession? get() = sessionLazy.value

    override fun onAttach(context: Context) {

        super.onAttach(context)

        try {

            // Reading the property builds the shared view model and caches the session. Any
            // Throwable from either step is caught here.
            readerSession

        } catch (throwable: Throwable) {

            AppLogger.AppLogChannel.e(TAG, "ReaderSession could not be restored", throwable)
            requireActivity().finish()

        }

    }


}
