// Stand-in for Piano Analytics (io.piano.android:analytics): no collect server behind it, so
// nothing leaves the device. It keeps the privacy mode and the user, and logs each event it
// would send (none in OPTOUT mode).
package io.piano.android.analytics

import android.content.Context
import android.util.Log
import io.piano.android.analytics.model.Event
import io.piano.android.analytics.model.PrivacyMode
import io.piano.android.analytics.model.User

class Configuration private constructor(
    val collectDomain: String,
    val site: Int,
    val defaultPrivacyMode: PrivacyMode,
) {
    class Builder(private val collectDomain: String, private val site: Int) {
        private var defaultPrivacyMode = PrivacyMode.OPTIN

        fun defaultPrivacyMode(mode: PrivacyMode) = apply { defaultPrivacyMode = mode }

        fun build() = Configuration(collectDomain, site, defaultPrivacyMode)
    }
}

class PrivacyModesStorage(private val defaultMode: PrivacyMode) {
    @Volatile
    private var mode: PrivacyMode? = null

    val currentMode: PrivacyMode get() = mode ?: defaultMode

    fun setCurrentMode(mode: PrivacyMode) {
        this.mode = mode
    }
}

class UserStorage {
    @Volatile
    var currentUser: User? = null
}

class PianoAnalytics private constructor(val configuration: Configuration) {

    val privacyModesStorage = PrivacyModesStorage(configuration.defaultPrivacyMode)
    val userStorage = UserStorage()

    fun sendEvents(vararg events: Event) {
        val mode = privacyModesStorage.currentMode
        if (mode == PrivacyMode.OPTOUT) return
        events.forEach {
            Log.d(TAG, "sendEvents: site ${configuration.site} mode $mode user ${userStorage.currentUser?.id}: $it")
        }
    }

    companion object {
        private const val TAG = "PianoAnalytics"

        @Volatile
        private var instance: PianoAnalytics? = null

        @JvmStatic
        fun init(context: Context, configuration: Configuration): PianoAnalytics = synchronized(this) {
            instance ?: PianoAnalytics(configuration).also { instance = it }
        }

        @JvmStatic
        fun getInstance(): PianoAnalytics = instance ?: throw IllegalStateException("PianoAnalytics.init() must be called first")
    }
}
