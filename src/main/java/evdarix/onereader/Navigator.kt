/*
 * Central place for screen navigation in the reader. Some methods start activities for images,
 * slide shows, mail and links. Others add fragments on top of the oneReaderContainer view and push
 * them onto the back stack under the fragment's class name. popArticleBackStack relies on those
 * names. Before an article opens, the session's reader listener is asked, and the article opens
 * when there is no listener.
 */
package evdarix.onereader

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.evdarix.onereader.R
import com.evdarix.onereader.data.article.IArticle
import com.evdarix.onereader.data.product.ExternalLinkBox
import com.evdarix.onereader.data.product.HTMLBox
import com.evdarix.onereader.data.product.MailLinkBox
import com.evdarix.onereader.data.product.SlideShowBox
import com.evdarix.onereader.feature.OneReaderActivity
import com.evdarix.onereader.feature.article.ArticleFragment2
import com.evdarix.onereader.feature.image.SlideShowActivity
import com.evdarix.onereader.feature.image.ZoomableImageFullScreenActivity

object Navigator {

    /**
     * With a null view the bundle is null, and the image opens without a shared-element
     * transition.
     */
    fun openZoomableImage(activity: Activity, view: ImageView?, url: String?) {
        val sharedElementBundle: Bundle? = view?.let {
            it.transitionName = "zoomableImageTransition"
            ActivityOptionsCompat.makeSceneTransitionAnimation(
                activity,
                it,
                "oneReaderImageTransition"
            ).toBundle()
        }
        activity.startActivity(
            ZoomableImageFullScreenActivity.newIntent(
                activity,
                url
            ), sharedElementBundle
        )
    }

    /**
     * Adds the tutorial fragment rather than replacing the current one, so the screen below stays
     * and Back returns to it. commitAllowingStateLoss lets the commit run even after the activity
     * state was saved.
     */
    fun openContainerFragment(fragmentManager: FragmentManager) {
        fragmentManager.beginTransaction()
            .add(
                R.id.oneReaderContainer,
                TutorialFragment.FACTORY.create(),
                TutorialFragment::class.java.name
            )
            .addToBackStack(TutorialFragment::class.java.name)
            .commitAllowingStateLoss()
    }

    fun openSlideShow(activity: Activity, slideShowBox: SlideShowBox) {
        activity.startActivity(
            SlideShowActivity.createIntent(
                activity,
                slideShowBox.imageList,
                slideShowBox.title,
                slideShowBox.description
            )
        )
    }

    /**
     * The dialog is tagged with the fragment's simple class name.
     */
    fun showDialogFragment(fragmentManger: FragmentManager, pageNumber: Int) {
        SummarySearchFragment.newInstance(pageNumber)
            .show(fragmentManger, SummarySearchFragment::class.simpleName)
    }

    fun openTransitionFragment(fragmentManager: FragmentManager) {
        // The same enter and exit animations are used for the forward move and for the pop.
        fragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.or_bottom_to_top_enter_animation, R.anim.or_top_to_bottom_exit_animation,
                R.anim.or_bottom_to_top_enter_animation, R.anim.or_top_to_bottom_exit_animation
            )
            .add(
                R.id.oneReaderContainer,
                ReaderFragment.create(),
                ReaderFragment::class.java.name
            )
            .addToBackStack(ReaderFragment::class.java.name)
            .commitAllowingStateLoss()
    }

    fun openArticle(activity: OneReaderActivity, article: IArticle) {
        // The orientation is reset before the listener is asked, so it stays unspecified even when
        // the listener refuses the article.
        activity.requestedOrientation = SCREEN_ORIENTATION_UNSPECIFIED
        val shouldOpenArticle =
            activity.readerSession?.readerListener?.shouldOpenArticle(activity, article) ?: true
        if (!shouldOpenArticle) {
            return
        }
        // Only an enter animation on the way in and an exit animation on pop. The screen below is
        // not animated.
        activity.supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.or_bottom_to_top_enter_animation, 0,
                0, R.anim.or_top_to_bottom_exit_animation
            )
            .add(
                R.id.oneReaderContainer,
                ArticleFragment2.newInstance(article),
                ArticleFragment2::class.java.name
            )
            .addToBackStack(ArticleFragment2::class.java.name)
            .commit()
    }

    fun openArticleList(
        activity: OneReaderActivity,
        articleSubList: List<IArticle>,
        selected: IArticle
    ) {
        activity.requestedOrientation = SCREEN_ORIENTATION_UNSPECIFIED

        // The return leaves openArticleList itself. If the listener refuses any article in the
        // sub-list, nothing opens, even when the selected article was allowed.
        articleSubList.forEach {
            val shouldOpenArticle =
                activity.readerSession?.readerListener?.shouldOpenArticle(activity, it) ?: true
            if (!shouldOpenArticle) {
                return
            }
        }
        activity.supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.or_bottom_to_top_enter_animation, 0,
                0, R.anim.or_top_to_bottom_exit_animation
            )
            .add(
                R.id.oneReaderContainer,
                ArticleFragment2.newInstanceForSearch(articleSubList, selected),
                ArticleFragment2::class.java.name
            )
            .addToBackStack(ArticleFragment2::class.java.name)
            .commit()
    }

    fun openMailLink(activity: Activity, box: MailLinkBox) {
        // ACTION_SENDTO with a bare mailto: URI limits the chooser to mail apps. Recipients and
        // content come from the extras.
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse("mailto:")
        // Empty recipient lists are skipped. Subject and body are added whenever they are not
        // null, even when they are empty.
        box.to?.takeIf { it.isNotEmpty() }?.let { addresses ->
            intent.putExtra(Intent.EXTRA_EMAIL, addresses)
        }
        box.cc?.takeIf { it.isNotEmpty() }?.let { cc ->
            intent.putExtra(Intent.EXTRA_CC, cc)
        }
        box.bcc?.takeIf { it.isNotEmpty() }?.let { bcc ->
            intent.putExtra(Intent.EXTRA_BCC, bcc)
        }
        box.subject?.let { subject ->
            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        }
        box.body?.let { body ->
            intent.putExtra(Intent.EXTRA_TEXT, body)
        }
        activity.startActivity(intent)
    }

    fun openExternalLink(activity: Activity, box: ExternalLinkBox) {
        val intent = Intent(Intent.ACTION_VIEW)
        // The URL is parsed as given, and the system picks the app that handles it.
        intent.data = Uri.parse(box.url)
        activity.startActivity(intent)
    }

    /**
     * fullScreen is true unless the caller says otherwise, and it is passed on to the web view
     * fragment.
     */
    fun openUri(activity: FragmentActivity, uri: Uri, fullScreen: Boolean = true) {
        activity.supportFragmentManager.beginTransaction().apply {
            add(
                R.id.oneReaderContainer,
                WebViewFragment.newInstance(uri, fullScreen),
                WebViewFragment::class.java.name
            )
            addToBackStack(WebViewFragment::class.java.name)
            commitAllowingStateLoss()
        }
    }

    fun openHtml(activity: FragmentActivity, box: HTMLBox) {
        activity.supportFragmentManager.beginTransaction().apply {
            add(
                R.id.oneReaderContainer,
                HtmlFragment.newInstance(box),
                HtmlFragment::class.java.name
            )
            addToBackStack(HtmlFragment::class.java.name)
            commitAllowingStateLoss()
        }
    }

    /**
     * Each popBackStack call removes the top entry, and the calls are queued. If the oldest entry
     * is an article, one extra entry is popped, and popAll pops one more. The back stack must have
     * at least one entry, because entry 0 is read.
     */
    fun popArticleBackStack(activity: OneReaderActivity, popAll: Boolean) {
        val fragmentManager = activity.supportFragmentManager
        if (fragmentManager.getBackStackEntryAt(0).name == ArticleFragment2::class.java.name) {
            fragmentManager.popBackStack()
        }
        if (popAll) {
            fragmentManager.popBackStack()
        }
        fragmentManager.popBackStack()
    }
}
