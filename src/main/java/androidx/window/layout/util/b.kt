/*
 * Reads an activity's current window bounds by reflectively reading the hidden windowConfiguration
 * field of its Configuration and calling that object's getBounds method. It returns a new Rect
 * built from the result. If the reflection steps fail, it logs the error and hands the call to
 * a.a. Maximum bounds always come from a.a. The companion keeps one shared instance as a_3.
 */
package androidx.window.layout.util

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.util.Log
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

internal class b : BoundsHelper {

    override fun currentWindowBounds(activity: Activity): Rect {
        val configuration: Configuration = activity.getResources().getConfiguration()
        try {
            val windowConfigurationField: Field =
                Configuration::class.java.getDeclaredField("windowConfiguration")
            // The field is not public, so without this the read below throws
            // IllegalAccessException and the call ends up in the fallback.
            windowConfigurationField.isAccessible = true
            val windowConfiguration = windowConfigurationField[configuration]
            val getBoundsMethod: Method =
                windowConfiguration.javaClass.getDeclaredMethod("getBounds")
            // The Rect(Rect) constructor makes a new Rect, so callers can change the result
            // without touching the configuration's own bounds.
            return Rect(getBoundsMethod.invoke(windowConfiguration) as Rect)
        } catch (exception: Exception) {
            // Reflection failures fall back to the other helper; anything else is rethrown
            if (exception is NoSuchFieldException
                || exception is NoSuchMethodException
                || exception is IllegalAccessException
                || exception is InvocationTargetException
            ) {
                Log.w(BoundsHelper.TAG, exception)
                return a.a.currentWindowBounds(activity)
            } else {
                // Errors outside the four reflection types are rethrown, for example a
                // ClassCastException when getBounds does not return a Rect.
                throw exception
            }
        }
    }

    override fun maximumWindowBounds(context: Context): Rect =
        a.a.maximumWindowBounds(context)

    companion object {
        @JvmField
        val a_3 = b()
    }
}
