// Stand-in for Airship's com.urbanairship.push.PushManager: the notification switch and the push
// token handed over by the FCM integration.
package com.urbanairship.push

class PushManager {
    @Volatile
    var userNotificationsEnabled: Boolean = false

    @Volatile
    var pushToken: String? = null
        internal set
}
