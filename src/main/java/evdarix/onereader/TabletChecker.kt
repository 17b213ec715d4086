/*
 * Counts a device as a tablet only when its smallest width exceeds 600dp; 600 itself does not.
 */
package evdarix.onereader

import android.content.Context

object TabletChecker {

    fun isTablet(ctx: Context): Boolean {

        return ctx.resources.configuration.smallestScreenWidthDp > 600

    }

}
