/*
 * Presents a horizontally paging tutorial and records that it has been seen. An activity-scoped
 * view model supplies the pages. When they arrive, the adapter is built and the recycler gets a
 * pager snap helper, a page indicator and a scroll listener that changes the skip button text on
 * the last page. Window insets pad the close button and cap the card size. Phones are locked to
 * portrait from onStart until onDestroy restores the earlier orientation, and close and skip both
 * store the seen flag and go back.
 */
package evdarix.onereader

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.Insets
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper
import com.evdarix.onereader.R
import com.evdarix.onereader.data.SharedPrefKeys
import com.evdarix.onereader.databinding.TutorialBinding

class TutorialFragment : ReaderFragment2() {

    companion object {

        val FACTORY = Factory2()
    }

    private var binding: TutorialBinding? = null
    private var viewModel: TutorialViewModel? = null
    /**
     * The activity's orientation before the first portrait lock. It stays null until onStart saves
     * it, and is kept across later starts so onDestroy restores that original value.
     */
    private var savedOrientation: Int? = null

    /**
     * Assigned only in showPages, so setupRecycler and the scroll listener depend on pages having
     * arrived first.
     */
    private lateinit var adapter: TutorialAdapter

    private val snapHelper: SnapHelper = PagerSnapHelper()

    private val layoutManagerLazy: Lazy<LinearLayoutManager> = lazy { createLayoutManager() }

    private val layoutManager: LinearLayoutManager
        get() = layoutManagerLazy.value

    private fun applyWindowInsets(insets: Insets) {
        val binding = this.binding ?: return

        ViewPaddingUtils.applyPadding(
            view = binding.closeButton,
            left = insets.left,
            top = insets.top
        )

        val recyclerCardView = binding.recyclerCardView
        val cardLayoutParams = recyclerCardView.layoutParams as ConstraintLayout.LayoutParams

        // The card must fit within the screen in portrait proportions, whatever the current orientation
        val maxSize = if (binding.root.width > binding.root.height) {
            Pair(
                binding.root.height - insets.top - insets.bottom,
                binding.root.width - insets.left - insets.right
            )
        } else {
            Pair(
                binding.root.width - insets.left - insets.right,
                binding.root.height - insets.top - insets.bottom
            )
        }

        // Example: a 2000x1000 root with 50 px top and bottom insets and no side insets gives a
        // width cap of 900 and a height cap of 2000, applied only where the card's size exceeds
        // them.
        if (cardLayoutParams.width > maxSize.first) {
            cardLayoutParams.matchConstraintMaxWidth = maxSize.first
        }
        if (cardLayoutParams.height > maxSize.second) {
            cardLayoutParams.matchConstraintMaxHeight = maxSize.second
        }

        recyclerCardView.layoutParams = cardLayoutParams
    }

    /**
     * Each new page list replaces the adapter and runs setupRecycler again.
     */
    private fun showPages(pages: ArrayList<TutorialPage>) {
        adapter = TutorialAdapter(pages)
        setupRecycler()
    }

    private fun closeTutorial(view: View) {
        markTutorialDisplayed()
        requireActivity().onBackPressed()
    }

    private fun finishTutorial(view: View) {
        markTutorialDisplayed()
        requireActivity().onBackPressed()
    }

    private fun setupRecycler() {
        val binding = this.binding ?: return
        val recyclerView = binding.recyclerView

        recyclerView.adapter = adapter
        snapHelper.attachToRecyclerView(binding.recyclerView)

        binding.recyclerView.layoutManager = layoutManager

        val indicatorDecoration = PageIndicatorDecoration().apply {
            setPadding(resources.getDimension(R.dimen.or_tutorial_indicator_padding))
            setActiveColor(ContextCompat.getColor(requireContext(), R.color.or_current_page_indicator))
            setInactiveColor(ContextCompat.getColor(requireContext(), R.color.or_page_indicator))
        }
        recyclerView.addItemDecoration(indicatorDecoration)

        // On the last page the skip button reads as start reading, and on any other known position
        // it reads as skip. NO_POSITION leaves the text alone.
        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val scrollBinding = this@TutorialFragment.binding
                if (scrollBinding != null) {
                    val position = layoutManager.findFirstVisibleItemPosition()
                    if (position == adapter.itemCount - 1) {
                        scrollBinding.skipButton.text = getString(R.string.or_tutorial_start_reading_button)
                    } else if (position != RecyclerView.NO_POSITION) {
                        scrollBinding.skipButton.text = getString(R.string.or_tutorial_skip_button)
                    }
                }
            }
        })
    }

    private fun createLayoutManager(): LinearLayoutManager {
        return LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    }

    /**
     * Stores true under the tutorial-displayed key; apply writes it asynchronously.
     */
    fun markTutorialDisplayed() {
        DeviceUtils.preferences(requireContext())
            .edit()
            .putBoolean(SharedPrefKeys.TUTORIAL_DISPLAYED.key, true)
            .apply()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without a reader session no view model is created, so the pages observer is never
        // registered.
        val session = readerSession ?: return

        // Scoped to the activity's store, so the view model and its pages outlive this fragment.
        viewModel = ViewModelProvider(
            requireActivity().viewModelStore,
            TutorialViewModelFactory(session)
        )[TutorialViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = TutorialBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroy() {
        super.onDestroy()

        // Restores the orientation saved in onStart, which happens only on phones.
        savedOrientation?.let { requireActivity().requestedOrientation = it }
    }

    override fun onStart() {
        super.onStart()

        // Phones show the tutorial in portrait only
        if (!DeviceUtils.isTablet(requireContext())) {
            // Saving only once keeps the pre-tutorial orientation rather than the portrait value
            // set on an earlier start.
            if (savedOrientation == null) {
                savedOrientation = requireActivity().requestedOrientation
            }

            requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Runs again on each inset change, sizing against the root's current width and height.
        ViewPaddingUtils.applyInsetsListener(view) { insets ->
            applyWindowInsets(insets)
        }

        binding?.let { binding ->
            binding.closeButton.setOnClickListener(::closeTutorial)
            binding.skipButton.setOnClickListener(::finishTutorial)

            // Tied to the view lifecycle, so updates stop with the view; a null page list throws.
            viewModel?.pages?.observe(viewLifecycleOwner) { pages ->
                showPages(pages!!)
            }
        }
    }

    class Factory2 {

        fun create() = TutorialFragment()

    }

}
