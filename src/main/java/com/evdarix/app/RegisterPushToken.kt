/*
 * Requests the FCM registration token as soon as the class is constructed, and does all its work
 * in the completion listener. The constructor therefore returns before any of it has happened. On
 * failure it logs the error and stores false under SENT_TOKEN_TO_SERVER. On success it makes sure
 * the default notification channel exists and stores the token in KSActionsUtils.FIREBASE_TOKEN.
 * It then gives a non-null token to the push repository and subscribes to every topic in TOPICS.
 */
package com.evdarix.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.compose.runtime.internal.StabilityInferred
import com.google.firebase.messaging.FirebaseMessaging
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.mlks.R
import com.evdarix.mlks.core.KSApplication
import com.evdarix.mlks.utils.KSActionsUtils

/**
 * Register a push token against Firebase (GMS)
 */
@StabilityInferred(parameters = 0)
class RegisterPushToken(private val application: KSApplication) {

    companion object {
        private val TAG = RegisterPushToken::class.java.name
        private val TOPICS = arrayOf("global", "mlkc")
        /**
         * A shared-preferences key; the only value this class writes to it is false, on failure.
         */
        const val SENT_TOKEN_TO_SERVER = "sentTokenToServer"
    }

    init {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w(TAG, "Fetching FCM registration token failed", task.exception)
                application.dependencies.sharedPreferences.edit()
                    .putBoolean(SENT_TOKEN_TO_SERVER, false).apply()
                // Leaving early skips channel creation, token storage and topic subscription.
                return@addOnCompleteListener
            }

            // Get new FCM registration token
            val token = task.result
            Log.e("sendRegistrationToServer", "FCM registration token received")


            // Create default notification channel
            createDefaultNotificationChannel()
            // The token is stored even when it is null; only the repository call below is skipped
            // for null.
            KSActionsUtils.FIREBASE_TOKEN = token
            token?.let {
                application.dependencies.pushRepository.sendPushToken(false,it)
            }
            subscribeToTopics()
        }
    }

    fun createDefaultNotificationChannel() {
        try {
            // Notification channels exist only from API 26, so older versions create nothing here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val manager: NotificationManager =
                    application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val channelId: String = application.getString(R.string.default_notification_channel_id)

                // The channel is created only when none exists with this id, so an existing
                // channel is left as it is.
                if (manager.getNotificationChannel(channelId) == null) {
                    val channel = NotificationChannel(
                        channelId,
                        application.getString(com.evdarix.standalone.app.dossierfamilialmagazine.R.string.app_name),
                        NotificationManager.IMPORTANCE_DEFAULT
                    )
                    manager.createNotificationChannel(channel)
                }
            }
        } catch (e: Exception) {
            Log.e("app", "Can't create default notification channel", e)
        }
    }

    fun subscribeToTopics() {
        // Subscribe to topics
        val pusher = FirebaseMessaging.getInstance()
        for (tag: String? in TOPICS) {
            // The !! never fails, because TOPICS holds only non-null literals.
            Log.e("subscribeTopics", tag!!)
            // The Task returned by subscribeToTopic is not observed, so a failed subscription is
            // not reported here.
            pusher.subscribeToTopic(tag)
        }
    }

}
