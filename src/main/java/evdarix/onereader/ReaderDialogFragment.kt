/*
 * Base dialog that gets a ReaderSessionViewModel scoped to the hosting activity, built from the
 * session that ReaderSessionBinder reads out of the activity's intent, and exposes that view
 * model's session. Both lookups are lazy and need an attached activity on first access.
 */
package evdarix.onereader

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import com.evdarix.onereader.data.session.ReaderSession
import com.evdarix.onereader.data.session.ReaderSessionBinder

abstract class ReaderDialogFragment : DialogFragment() {

    fun getViewModel(): ReaderSessionViewModel {

        return viewModelLazy.value

    }

    fun getSession(): ReaderSession? = sessionLazy.value

    private companion object {

        private fun resolveSession(fragment: ReaderDialogFragment): ReaderSession? {

            return fragment.getViewModel().session

        }

        /**
         * Used only when the activity has no view model of this type yet. Later dialogs reuse the
         * existing one and its session.
         */
        private fun createViewModelFactory(fragment: ReaderDialogFragment): ViewModelProvider.Factory {

            val activity = fragment.requireActivity()

            val session = ReaderSessionBinder.get(activity.intent)

            return ReaderSessionViewModel.factory(session)

        }

    }

    // The view model is shared with the hosting activity
    private val viewModelLazy = activityViewModels<ReaderSessionViewModel> { createViewModelFactory(this) }

    /**
     * The session is read once and cached, so later changes to the view model's session are not
     * seen here.
     */
    private val sessionLazy: kotlin.Lazy<ReaderSession?> = lazy { resolveSession(this) }

}
