// Stand-in for com.google.firebase.messaging.FirebaseMessagingService: the service base whose
// callbacks receive messages and new tokens. No service delivers any here.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
