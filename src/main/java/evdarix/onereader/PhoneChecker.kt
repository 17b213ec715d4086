/*
 * Counts every device that TabletChecker does not call a tablet as a phone.
 */
package evdarix.onereader

import android.content.Context

object PhoneChecker {

    fun isPhone(ctx: Context): Boolean = !TabletChecker.isTablet(ctx)

}
