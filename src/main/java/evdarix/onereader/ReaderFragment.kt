/*
 * Shows an advert screen for the reader session held by the parent fragment class, driving an
 * image, progress bar and remaining-count text from the advert view model's load state. After
 * applying insets it leaves at once without a session, otherwise collects states while started and
 * starts the advert load; idle or error states also send the user back, and destruction marks the
 * page advert presented.
 */
package evdarix.onereader

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.bumptech.glide.Glide
import com.evdarix.onereader.R
import com.evdarix.onereader.databinding.FragmentReaderBinding
import kotlinx.coroutines.launch

internal class ReaderFragment : ReaderFragment2() {
    private var binding: FragmentReaderBinding? = null
    private val viewModel: AdvertViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentReaderBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroy() {
        // Runs before super.onDestroy and only when a session exists.
        readerSession?.let { viewModel.markPageAdPresented(it) }

        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        InsetsHelper.doOnApplyInsets(view) { insets ->
            binding?.run {
                InsetsHelper.applyInsets(root, insets.left, insets.right, insets.top, insets.bottom)
            }
        }

        // Without a session nothing below can load, so return before the listener and collector
        // are set up.
        readerSession ?: run {
            navigateBack()
            return
        }

        binding?.backButton?.setOnClickListener { navigateBack() }
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops below STARTED and restarts on each return, so the latest state is
            // applied again after the view comes back.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.state.collect { state ->
                    when (state) {
                        is LoadState.Idle -> navigateBack()
                        is LoadState.Starting -> binding?.advertImage?.let {
                            Glide.with(it.context).load(state.bitmap).into(it)
                        }

                        is LoadState.InProgress -> {
                            binding?.progressIndicator?.setProgressCompat(state.progress, true)
                            // The remaining count both picks the plural form and fills its
                            // placeholder.
                            binding?.progressText?.text =
                                view.context.resources
                                    ?.getQuantityString(
                                        R.plurals.or_advert_progress,
                                        state.remaining,
                                        state.remaining
                                    )
                        }

                        is LoadState.ErrorState -> navigateBack()
                        null -> Unit
                    }
                }
            }
        }

        // Leave the screen when no advert can be loaded for the session
        (readerSession?.let { viewModel.loadAdvert(it) } ?: navigateBack())
    }

    /**
     * Does nothing when the fragment is detached from an activity.
     */
    private fun navigateBack() = activity?.onBackPressed()

    companion object {
        val LOG_TAG: String = ReaderFragment::class.java.simpleName
        fun create(): ReaderFragment = ReaderFragment()
    }
}
