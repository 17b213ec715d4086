/*
 * Shows a swipeable tutorial in a view pager whose page list depends on the app configuration.
 * Each Tutorial pairs a page layout with a bind function from this class that fills that page's
 * views, and the list is handed to TutorialsAdapter. The list is built lazily, on first use in
 * setupViewPager during onViewCreated. The view binding exists only between onCreateView and
 * onDestroyView. The skip and sign-in buttons both leave the tutorial through the activity's back
 * press.
 */
package com.evdarix.mlks.module.tutorial

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.evdarix.lib.mlkc.model.Tutorial
import com.evdarix.mlks.R
import com.evdarix.mlks.databinding.FragmentTutorialsBinding
import com.evdarix.mlks.module.base.KSFragment
import jp.wasabeef.glide.transformations.RoundedCornersTransformation

class TutorialsFragment : KSFragment() {

    private var _binding: FragmentTutorialsBinding? = null
    /**
     * Throws if used before onCreateView or after onDestroyView, since _binding is null then.
     */
    private val binding get() = _binding!!

    /**
     * Computed once per fragment instance, the first time the welcome or sign-in page binds, so it
     * needs an attached context at that point.
     */
    private val kioskTitle by lazy {
        rootActivity.getAppConfiguration().kioskTitle(requireContext())
    }

    private fun isAuthenticationEnabled(): Boolean {
        return rootActivity.getAppConfiguration().memberEnableAuthentication()
    }

    /**
     * Returns false whenever readerTutorialEnabled() is true, so in that case neither this page
     * nor the reader page is added.
     */
    private fun shouldShowArticlesTutorial(): Boolean =
        !rootActivity.getAppConfiguration().readerTutorialEnabled()

    /**
     * Also needs the summary flag: with the tutorial flag false and summary true this returns
     * true, while summary false leaves the reader page out.
     */
    private fun shouldShowReaderTutorial(): Boolean =
        !rootActivity.getAppConfiguration().readerTutorialEnabled() && rootActivity.getAppConfiguration().readerIsSummaryEnabled()

    /**
     * Welcome, home and library are always present, followed in this order by the optional reader,
     * articles and sign-in pages, so the pager holds three to six pages. The configuration is read
     * only once per instance because of the lazy delegate.
     */
    private val tutorials by lazy {
        arrayListOf<Tutorial>().apply {
            add(Tutorial(R.layout.item_tutorial_welcom, ::bindWelcomePage))
            add(Tutorial(R.layout.item_tutorial_home, ::bindHomePage))
            add(Tutorial(R.layout.item_tutorial_library, ::bindLibraryPage))
            if (shouldShowReaderTutorial()) {
                add(Tutorial(R.layout.item_tutorial_reader, ::bindReaderPage))
            }
            if(shouldShowArticlesTutorial()) {
                add(Tutorial(R.layout.item_tutorial_articles, ::bindArticlesPage))
            }
            if (isAuthenticationEnabled()) {
                add(Tutorial(R.layout.item_tutorial_sign_in, ::bindSignInPage))
            }
        }
    }

    private fun setupViewPager() {
        binding.viewPager.adapter = TutorialsAdapter(tutorials)
        // configureTab does nothing, so the mediator creates one tab per page with no text or icon
        // set here.
        TabLayoutMediator(binding.intoTabLayout, binding.viewPager, ::configureTab).attach()
    }

    private fun setupSkipButton() {
        binding.skipButton.setOnClickListener(::onSkipClicked)
    }

    private fun loadRoundedImage(imageView: ImageView, @DrawableRes drawableRes: Int) {
        // The radius is read in whole pixels and passed with a zero margin, so every image in the
        // tutorial uses the same rounding.
        val cornerRadius = requireContext().resources.getDimensionPixelOffset(R.dimen.tutorial_rounded_image_corner)
        Glide.with(requireContext())
            .load(drawableRes)
            .transform(RoundedCornersTransformation(cornerRadius, 0))
            .into(imageView)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentTutorialsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupViewPager()
        setupSkipButton()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment keeps no views after its view is destroyed.
        _binding = null
    }

    /**
     * Left as a no-op for TabLayoutMediator's callback signature.
     */
    private fun configureTab(@Suppress("UNUSED_PARAMETER") tab: TabLayout.Tab, @Suppress("UNUSED_PARAMETER") position: Int) = Unit

    @Suppress("UNUSED_PARAMETER")
    private fun onSkipClicked(view: View) {
        // Skip has no screen of its own and just hands control back to the activity's back
        // handling.
        requireActivity().onBackPressed()
    }

    /**
     * The welcome subtitle formats the kiosk title into its string resource.
     */
    private fun bindWelcomePage(view: View) {
        view.findViewById<TextView>(R.id.subtitle)
            .setText(requireContext().getString(R.string.tutorial_screen_welcome_subtitle, kioskTitle))
    }

    private fun bindHomePage(view: View) {
        loadRoundedImage(view.findViewById(R.id.imageView), R.drawable.tutorial_kiosk)
    }

    private fun bindLibraryPage(view: View) {
        loadRoundedImage(view.findViewById(R.id.imageView), R.drawable.tutorial_library)
    }

    private fun bindReaderPage(view: View) {
        loadRoundedImage(view.findViewById(R.id.imageView), R.drawable.tutorial_reader_pdf)
    }

    private fun bindArticlesPage(view: View) {
        loadRoundedImage(view.findViewById(R.id.imageView), R.drawable.tutorial_reader_article)
    }

    /**
     * Sets the titled subtitle and wires the button to onSignInClicked.
     */
    private fun bindSignInPage(view: View) {
        view.findViewById<TextView>(R.id.signInSurtitle)
            .setText(requireContext().getString(R.string.tutorial_screen_sign_in_subtitle, kioskTitle))
        view.findViewById<TextView>(R.id.signInButton).setOnClickListener(::onSignInClicked)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onSignInClicked(view: View) {
        // Leave the tutorial first, then open login. The back press detaches this fragment at
        // once, so the activity is taken before it.
        val activity = rootActivity
        activity.onBackPressed()
        activity.goToLogin(false)
    }

}
