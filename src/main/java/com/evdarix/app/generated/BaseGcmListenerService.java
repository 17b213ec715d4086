/*
 * Receives Firebase Cloud Messaging messages and tokens and turns data messages into one system
 * notification. onMessageReceived first offers each message to the application's tracking manager.
 * When the application is not an AppApplication, or the tracking manager does not handle the
 * message, it checks the user's notification preference, then lets a subclass consume the message
 * through customNotificationHandler, and otherwise calls showNotification. New tokens go to the
 * same tracking manager. The configuration is built once per service instance by the overridable
 * initConfiguration.
 */
package com.evdarix.app.generated;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.evdarix.app.AppActivity;
import com.evdarix.app.AppApplication;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.KSApplication;
import com.evdarix.standalone.app.dossierfamilialmagazine.R;

import java.util.Map;

public class BaseGcmListenerService extends FirebaseMessagingService {

    /**
     * Assigned in the constructor; showNotification reads it for the fallback notification title.
     */
    public final KSConfiguration configuration;

    public BaseGcmListenerService() {
        // Called from the constructor, so a subclass override of initConfiguration runs before
        // that subclass's own fields are initialised.
        configuration = initConfiguration();
    }

    /**
     * Returns null when the application object is not an AppApplication; callers treat null as
     * having no tracking manager.
     */
    @Nullable
    public AppApplication getAppApplication() {
        if (getApplication() instanceof AppApplication) {
            return (AppApplication) getApplication();
        } else {
            return null;
        }
    }

    /**
     * The decision rests only on the stored "SP_NOTIFICATION_ENABLED" preference, which defaults
     * to true if it was never written.
     */
    public boolean haveToDisplayNotification(RemoteMessage message) {
        Map<String, String> data = message.getData();

        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }

        boolean notificationEnabled = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("SP_NOTIFICATION_ENABLED", true);
        if (notificationEnabled) {

            return true;
        }

        return false;
    }

    /**
     * Hook for subclasses: returning true consumes the message and suppresses the default
     * notification. This base version never consumes it.
     */
    public boolean customNotificationHandler(RemoteMessage message) {
        return false;
    }

    /**
     * The default is an anonymous subclass of BaseConfiguration; subclasses override this method
     * to supply their own configuration.
     */
    public KSConfiguration initConfiguration() {
        return new BaseConfiguration() {
        };
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        KSApplication application = getAppApplication();
        // With no AppApplication the tracking manager is never asked. A true result from the
        // tracking manager means it handled the message, so no notification is shown here.
        if (application == null || !application.getDependencies().getTrackingManager().onMessageReceived(message)) {

            // The preference is checked before the custom handler, so turning notifications off
            // also skips custom handling.
            if (!haveToDisplayNotification(message)) return;

            if (customNotificationHandler(message)) return;

            showNotification(message);
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        KSApplication application = getAppApplication();
        if (application != null) {
            application.getDependencies().getTrackingManager().onNewToken(token);
        }
    }

    public final void showNotification(RemoteMessage message) {
        final Map<String, String> data = message.getData();

        // The text comes from the "message" key and falls back to "msg" when "message" is missing
        // or empty; if both are absent, the text is null.
        String dataMessage = data.get("message");
        if (dataMessage == null || dataMessage.isEmpty()) {
            dataMessage = data.get("msg");
        }

        String title = data.get("title");
        if (title == null || title.isEmpty()) {
            // A missing or empty title falls back to the configured kiosk title.
            title = configuration.kioskTitle(this);
        }

        Intent intent = new Intent(this, AppActivity.class);
        intent.putExtra("KIOSK_DISPLAY_MESSAGE", dataMessage);
        // CLEAR_TOP together with SINGLE_TOP brings an existing AppActivity to the front and
        // delivers this intent to it instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        int requestID = 0;
        // Because the request code is fixed at 0 and FLAG_UPDATE_CURRENT is set, every
        // notification reuses one PendingIntent whose extras are replaced by the latest message.
        // FLAG_IMMUTABLE gives the explicit mutability that recent Android versions require.
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestID, intent, flags);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, getString(com.evdarix.mlks.R.string.default_notification_channel_id))
                        .setSmallIcon(R.drawable.push_small_icon)
                        .setColor(ContextCompat.getColor(this, R.color.notification_icon_tint_color))
                        .setContentTitle(title)
                        .setContentText(dataMessage)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setContentIntent(pendingIntent);

        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        Notification notification = builder.build();
        // The notification ID is fixed at 0, so each new notification replaces the one shown
        // before it.
        manager.notify(/*notifyID*/ 0, notification);

    }

}
