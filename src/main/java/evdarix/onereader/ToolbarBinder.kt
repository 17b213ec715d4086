/*
 * Writes state into an OrToolbarBinding from several sources: booleans for the summary and search
 * buttons, a ToolbarModel with a DisplayMode for text, colours and logo, ReaderSettings and
 * Product for the logo and search button, and page numbers for the reading progress bar. It keeps
 * no state, and each call overwrites only the views it touches. setup and bindProduct both set the
 * progress bar's visibility, so the later call wins, and setCurrentPage belongs after bindProduct
 * because a ProgressBar clamps progress to its current max.
 */
package evdarix.onereader

import android.app.Activity
import android.view.View
import androidx.core.view.WindowCompat
import com.bumptech.glide.Glide
import com.evdarix.onereader.R
import com.evdarix.onereader.data.DisplayMode
import com.evdarix.onereader.data.product.Product
import com.evdarix.onereader.data.session.ReaderSettings
import com.evdarix.onereader.databinding.OrToolbarBinding
import com.evdarix.onereader.feature.base.view.isDarkIn

/**
 * Fills the reader's toolbar: its title and logo, its buttons, and the reading progress.
 */
object ToolbarBinder {

    /** The summary button shows only when the summary is enabled and the release has articles. */
    fun setupSummaryButton(binding: OrToolbarBinding, isSummaryEnabled: Boolean, hasArticles: Boolean) {
        binding.summaryButton.visibility = if (isSummaryEnabled && hasArticles) View.VISIBLE else View.GONE
    }

    /**
     * Same effect as setupSummaryButton; only the summary button's visibility changes.
     */
    fun bind(binding: OrToolbarBinding, isSummaryEnabled: Boolean, hasArticles: Boolean) =
        setupSummaryButton(binding, isSummaryEnabled, hasArticles)

    /** Title, subtitle, buttons and logo of [model], in the colours of [displayMode]. */
    fun bind(binding: OrToolbarBinding, model: ToolbarModel, displayMode: DisplayMode) {
        val context = binding.root.context
        // Dark or light is decided once here, and it picks every colour below as well as which
        // logo variant is tried.
        val dark = displayMode.isDarkIn(context)
        binding.toolbarTitle.text = model.title
        binding.toolbarSubtitle.text = model.subtitle
        // A null or empty subtitle takes its line out of the layout with GONE.
        binding.toolbarSubtitle.visibility = if (model.subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE
        val textColor = context.getColor(if (dark) R.color.or_article_text_dark else R.color.or_article_text_light)
        binding.toolbarTitle.setTextColor(textColor)
        binding.toolbarSubtitle.setTextColor(textColor)
        binding.closeButton.setTextColor(textColor)
        binding.summaryButton.setTextColor(textColor)
        binding.appBar.setBackgroundColor(context.getColor(if (dark) R.color.or_article_background_dark else R.color.or_personalize_background))
        // The logo variant for the mode is tried first and defaultLogoResourceId is the fallback;
        // in dark mode with no darkLogoResourceId, the default is used.
        val logo = (if (dark) model.darkLogoResourceId else model.lightLogoResourceId) ?: model.defaultLogoResourceId
        // A logo URL takes precedence over any resource; with neither, the image is cleared so a
        // logo from an earlier bind does not stay.
        when {
            model.logoUrl != null -> Glide.with(binding.toolbarLogo).load(model.logoUrl).into(binding.toolbarLogo)
            logo != null -> binding.toolbarLogo.setImageResource(logo)
            else -> binding.toolbarLogo.setImageDrawable(null)
        }
    }

    /** A toolbar without reading progress (summary, articles). */
    fun setup(binding: OrToolbarBinding) {
        binding.readingProgress.visibility = View.GONE
    }

    fun bindStatusBar(binding: OrToolbarBinding, model: ToolbarModel, displayMode: DisplayMode, activity: Activity) {
        // Status bar icons are set dark when the display mode is not dark, so they stay readable
        // over a light toolbar.
        WindowCompat.getInsetsController(activity.window, binding.root).isAppearanceLightStatusBars =
            !displayMode.isDarkIn(activity)
    }

    /** The logo of the settings; the search button when the reader has toolbar actions. */
    fun bindSettings(binding: OrToolbarBinding, readerSettings: ReaderSettings, product: Product, hasToolbarActions: Boolean) {
        // A null settings logo leaves the current image unchanged.
        readerSettings.logo?.let { binding.toolbarLogo.setImageResource(it) }
        // Search shows only when the caller allows toolbar actions and the product has articles.
        binding.searchButton.visibility = if (hasToolbarActions && product.hasArticles) View.VISIBLE else View.GONE
    }

    fun bindProduct(binding: OrToolbarBinding, product: Product) {
        binding.toolbarTitle.text = product.title
        binding.toolbarSubtitle.text = product.subtitle
        // The bar's max is the page count, so progress counts pages; with 40 pages, page 10 fills
        // a quarter of the bar.
        binding.readingProgress.max = product.pages.size
        binding.readingProgress.visibility = View.VISIBLE
    }

    fun setCurrentPage(binding: OrToolbarBinding, pageNumber: Int) {
        binding.readingProgress.progress = pageNumber
    }
}
