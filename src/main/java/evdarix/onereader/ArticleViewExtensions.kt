package evdarix.onereader

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import com.evdarix.onereader.data.article.ImageContent
import kotlin.math.roundToInt

/** Hands the system bar and cutout insets to [block] whenever they change; without one, asks for them again. */
fun View.applyInsets(block: ((Insets) -> Unit)? = null) {
    if (block != null) InsetsHelper.doOnApplyInsets(this, block) else ViewCompat.requestApplyInsets(this)
}

fun View.applyWindowInsets(block: (Insets) -> Unit) = InsetsHelper.doOnApplyInsets(this, block)

/** Height of the activity's content frame. */
fun Activity.getMainFrameHeight(): Int = findViewById<View>(android.R.id.content)?.height ?: 0

/** Where the reader keeps its display and text settings. */
fun Context.readerPreferences(): SharedPreferences = DeviceUtils.preferences(this)

object DpUtils {
    fun dp(value: Int): Int = (value * Resources.getSystem().displayMetrics.density).roundToInt()
}

object NetworkChecker {
    fun isAvailable(context: Context): Boolean {
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
        return manager.getNetworkCapabilities(manager.activeNetwork)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }
}

object ImageCaptionHelper {
    /** The caption, then the credit after "©"; empty when the image has neither. */
    fun caption(image: ImageContent): String =
        listOfNotNull(image.caption?.takeIf { it.isNotBlank() }, image.credit?.takeIf { it.isNotBlank() }?.let { "© $it" })
            .joinToString(" ")
}

/** The caption line shown under an article's header image; empty without an image. */
fun buildImageCaption(image: ImageContent?): String = image?.let(ImageCaptionHelper::caption).orEmpty()
