package evdarix.onereader

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

/**
 * The reader's preferences (the app's default file) and the device class.
 */
object DeviceUtils {

    fun preferences(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * A tablet is a device whose smallest side is at least 600dp.
     */
    fun isTablet(context: Context): Boolean =
        context.resources.configuration.smallestScreenWidthDp >= 600
}
