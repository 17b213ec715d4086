// Stand-in for com.google.firebase.messaging.RemoteMessage: a push message and its data pairs.
package com.google.firebase.messaging

class RemoteMessage(data: Map<String, String>) {
    val data: Map<String, String> = data.toMap()
}
