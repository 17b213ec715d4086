/*
 * Reads the saved display mode, falling back to the reader settings' default when nothing is
 * stored.
 */
@file:JvmName("DisplayModePreferences")

package evdarix.onereader

import android.content.SharedPreferences
import com.evdarix.onereader.data.DisplayMode
import com.evdarix.onereader.data.SharedPrefKeys
import com.evdarix.onereader.data.session.ReaderSettings

fun SharedPreferences.readDisplayMode(
    readerSettings: ReaderSettings
): DisplayMode {
    // valueOf throws if the stored text is not a DisplayMode name; AUTO is used only when
    // getString yields null.
    return getString(SharedPrefKeys.DISPLAY_CONFIG.key, DisplayMode.defaultFrom(readerSettings).toString())
        ?.let { DisplayMode.valueOf(it) } ?: DisplayMode.AUTO
}
