// Stand-in for the Airship SDK (com.urbanairship.android:urbanairship-core): no service behind it.
// It keeps the channel id, the push settings and the privacy flags the app sets.
package com.urbanairship

import android.app.Application
import android.content.Context
import android.util.Log
import com.urbanairship.channel.AirshipChannel
import com.urbanairship.push.PushManager
import java.util.UUID

class UAirship private constructor(context: Context) {

    val pushManager = PushManager()
    val channel = AirshipChannel(channelId(context))
    val privacyManager = PrivacyManager()

    companion object {
        private const val TAG = "UAirship"
        private const val PREFERENCES = "com.urbanairship.preferences"

        @Volatile
        private var instance: UAirship? = null
        private var application: Application? = null

        /** Starts Airship once for the process; later calls keep the first instance. */
        @JvmStatic
        fun takeOff(application: Application) {
            synchronized(this) {
                if (instance == null) {
                    this.application = application
                    instance = UAirship(application)
                    Log.i(TAG, "takeOff: channel ${instance?.channel?.id}")
                }
            }
        }

        @JvmStatic
        fun shared(): UAirship = instance ?: throw IllegalStateException("Take off must be called before shared()")

        @JvmStatic
        fun getApplicationContext(): Context = application ?: throw IllegalStateException("Take off must be called first")

        /** The channel id is made on the first start and kept in the app's preferences. */
        private fun channelId(context: Context): String {
            val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            return preferences.getString("channel_id", null)
                ?: UUID.randomUUID().toString().also { preferences.edit().putString("channel_id", it).apply() }
        }
    }
}

/** The features the app allows, as bit flags. */
class PrivacyManager {
    @Volatile
    private var enabledFeatures = 0

    fun enable(features: Int) {
        enabledFeatures = enabledFeatures or features
    }

    fun disable(features: Int) {
        enabledFeatures = enabledFeatures and features.inv()
    }
}
