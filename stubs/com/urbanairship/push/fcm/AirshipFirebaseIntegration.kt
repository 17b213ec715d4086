// Stand-in for Airship's FCM integration (com.urbanairship.android:urbanairship-fcm): recognises
// Airship pushes and hands pushes and tokens to the UAirship stand-in.
package com.urbanairship.push.fcm

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.RemoteMessage
import com.urbanairship.UAirship

object AirshipFirebaseIntegration {
    private const val TAG = "AirshipFirebase"

    /** An Airship push carries keys in Airship's own namespace. */
    @JvmStatic
    fun isAirshipPush(message: RemoteMessage): Boolean = message.data.keys.any { it.startsWith("com.urbanairship") }

    @JvmStatic
    fun processMessageSync(context: Context, message: RemoteMessage) {
        Log.d(TAG, "processMessageSync: ${message.data}")
    }

    @JvmStatic
    fun processNewToken(context: Context, token: String) {
        UAirship.shared().pushManager.pushToken = token
        Log.d(TAG, "processNewToken: $token")
    }
}
