/*
 * Checks the push path without a real messaging backend. The manifest must request the
 * notification permission and declare exactly one service for the messaging event action.
 * Robolectric creates that service, and the test hands it RemoteMessage objects directly. The
 * shadow notification manager then shows what was posted, and the content intent's saved intent
 * shows what a tap would launch.
 */
package com.evdarix.app.generated

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import com.evdarix.app.AppActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A push message reaches the service the manifest declares for it, which shows its notification. */
@RunWith(RobolectricTestRunner::class)
class PushNotificationTest {

    @Test
    fun aPushMessageThroughTheManifestsServiceShowsItsNotification() {
        val app = RuntimeEnvironment.getApplication()
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        // requestedPermissions is nullable on the platform; with a manifest that requests nothing,
        // the !! throws here instead of reaching the assertion.
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in info.requestedPermissions!!)
        val declared = app.packageManager.queryIntentServices(
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0).single().serviceInfo.name
        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.buildService(Class.forName(declared) as Class<FirebaseMessagingService>).create().get()

        // Title and message go in as data entries; the assertions below expect them back as the
        // notification's title and text.
        service.onMessageReceived(RemoteMessage(mapOf("title" to "Nouveau numéro", "message" to "Le numéro de janvier est paru")))

        // single() also checks that exactly one notification was posted.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Nouveau numéro", shadowOf(notification).contentTitle)
        assertEquals("Le numéro de janvier est paru", shadowOf(notification).contentText)
        // A tap opens the app, which shows the message.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(AppActivity::class.java.name, tap.component!!.className)
        assertEquals("Le numéro de janvier est paru", tap.getStringExtra("KIOSK_DISPLAY_MESSAGE"))
    }

    @Test
    fun aSecondPushTappedBeforeTheFirstIsOpenedPassesItsOwnMessage() {
        val app = RuntimeEnvironment.getApplication()
        val declared = app.packageManager.queryIntentServices(
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0).single().serviceInfo.name
        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.buildService(Class.forName(declared) as Class<FirebaseMessagingService>).create().get()

        service.onMessageReceived(RemoteMessage(mapOf("title" to "Nouveau numéro", "message" to "Le numéro de janvier est paru")))
        service.onMessageReceived(RemoteMessage(mapOf("title" to "Nouveau numéro", "message" to "Le numéro de février est paru")))

        // This is still single(), so the second message must replace the first notification rather
        // than add one. Its tap intent must also carry the second text, not an extra left over
        // from the first PendingIntent.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Le numéro de février est paru", shadowOf(notification).contentText)
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals("Le numéro de février est paru", tap.getStringExtra("KIOSK_DISPLAY_MESSAGE"))
    }
}
