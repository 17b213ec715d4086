package evdarix.onereader

import android.content.Context
import android.os.PowerManager

/**
 * A partial wake lock that is not reference counted, so one release() ends it however often it
 * was acquired.
 */
class PartialWakeLockHelper : WakeLockHelper() {
    override fun createWakeLock(context: Context, tag: String): PowerManager.WakeLock =
        super.createWakeLock(context, tag).apply { setReferenceCounted(false) }
}
