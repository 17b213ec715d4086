// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): no service behind
// it. The registration token is made once per process; topics are only kept.
package com.google.firebase.messaging

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    private val registrationToken: String = UUID.randomUUID().toString().replace("-", "")
    private val topics = mutableSetOf<String>()

    /** Completes with this installation's registration token. */
    val token: Task<String> get() = Tasks.forResult(registrationToken)

    fun subscribeToTopic(topic: String): Task<Void> {
        synchronized(topics) { topics += topic }
        Log.d(TAG, "subscribeToTopic: $topic")
        return Tasks.forResult(null)
    }

    companion object {
        private const val TAG = "FirebaseMessaging"
        private val shared by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = shared
    }
}
