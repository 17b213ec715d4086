/*
 * Bridges Firebase Cloud Messaging to Airship as a push tracking service. On init it turns Airship
 * user notifications on. On each activity creation it logs the Airship channel ID and asks
 * Firebase for the current token, which the companion helper passes through onNewToken to Airship.
 * Incoming messages go to Airship only when they are RemoteMessages that Airship recognises as its
 * own.
 */
package com.evdarix.app.generated.tracking

import android.app.Activity
import android.app.Application

import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.evdarix.lib.mlkc.dependencies.managers.tracking.IPushService
import com.evdarix.lib.mlkc.dependencies.managers.tracking.KCTrackingService
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.urbanairship.UAirship
import com.urbanairship.push.fcm.AirshipFirebaseIntegration

class AirshipTrackingService: KCTrackingService(), IPushService {

    companion object {
        val logTag: String = AirshipTrackingService::class.java.simpleName

        private fun handleTokenResult(
            service: AirshipTrackingService,
            task: Task<*>
        ) {
            // A failed token request has no result to read
            if (!task.isSuccessful) return
            // The token task's result is cast to String before use; onNewToken is reached only on
            // success.
            val token: String = task.result as String
            service.onNewToken(token)
        }
    }

    override fun init(application: Application) {
        // Base setup runs before Airship is touched.
        super.init(application)

        // Enable user notifications
        UAirship.shared().pushManager.userNotificationsEnabled = true
    }

    override fun onCreate(activity: Activity) {
        super.onCreate(activity)

        Log.d(logTag, "onCreate: channel ID: ${UAirship.shared().channel.id}")

        val service = this
        // The listener fires asynchronously, after onCreate has returned.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { handleTokenResult(service, it) }
    }

    /**
     * Returns true only when Airship processed the message, and false for anything else, including
     * objects that are not a RemoteMessage.
     */
    override fun onMessageReceived(message: Any): Boolean {
        if (message is RemoteMessage) {
            if (AirshipFirebaseIntegration.isAirshipPush(message)) {
                Log.d(logTag, "onMessageReceived: is an airship push")

                // Processing is synchronous, so Airship has finished with the message before true
                // is returned.
                AirshipFirebaseIntegration.processMessageSync(UAirship.getApplicationContext(), message)
                return true
            }
        }
        return false
    }

    override fun onNewToken(token: String) {
        Log.d(logTag, "onNewToken: $token")
        // Tokens from the onCreate lookup and from any other caller of onNewToken all reach
        // Airship here.
        AirshipFirebaseIntegration.processNewToken(UAirship.getApplicationContext(), token)
    }
}
