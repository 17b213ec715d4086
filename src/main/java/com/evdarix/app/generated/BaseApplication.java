/*
 * Extends the shared application base with this app's tracking, multidex and consent handling.
 * addDependencies adds two tracking services to the dependency module's tracking manager once the
 * parent setup has run. onAnalyticsConsentsChanged copies one consent flag into Firebase Analytics
 * and into the Airship privacy manager. onCreate installs the RX error handler and registers a
 * push token when the app configuration enables push notifications. Each override calls its parent
 * implementation first.
 */
package com.evdarix.app.generated;

import android.content.Context;

import androidx.multidex.MultiDex;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evdarix.app.RXErrorHandler;
import com.evdarix.app.RegisterPushToken;
import com.evdarix.app.generated.tracking.AirshipTrackingService;
import com.evdarix.dependencyinjection.DIModule;
import com.evdarix.lib.mlkc.dependencies.managers.tracking.ITrackingManager;
import com.evdarix.mlks.core.KSApplication;
import com.evdarix.mlks.piano.PianoTracker;
import com.urbanairship.UAirship;

import java.util.EnumMap;
import java.util.Map;

public abstract class BaseApplication extends KSApplication {

    @Override
    public void addDependencies(DIModule diModule) {
        super.addDependencies(diModule);

        ITrackingManager trackingManager = diModule.getTrackingManager();
        trackingManager.addService(new PianoTracker(getAppConfiguration().getPianoConfiguration()));
        trackingManager.addService(new AirshipTrackingService());
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install has to run in attachBaseContext, before any class from a secondary dex
        // file is loaded, and after super so that the base context is already attached.
        MultiDex.install(this);
    }

    @Override
    public void onAnalyticsConsentsChanged(boolean consentsGiven) {
        super.onAnalyticsConsentsChanged(consentsGiven);

        // FIREBASE Analytics
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(consentsGiven);
        // One status drives all four consent types: true grants analytics storage, ad storage, ad
        // user data and ad personalization together, and false denies all four.
        FirebaseAnalytics.ConsentStatus consentStatus = consentsGiven ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED;
        Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> firConsentStatusMap = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
        firConsentStatusMap.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, consentStatus);
        firConsentStatusMap.put(FirebaseAnalytics.ConsentType.AD_STORAGE, consentStatus);
        firConsentStatusMap.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, consentStatus);
        firConsentStatusMap.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, consentStatus);
        FirebaseAnalytics.getInstance(this).setConsent(firConsentStatusMap);

        // Airship privacy feature consent
        if (consentsGiven) {
            // The same flag enables or disables one Airship privacy feature, given by its numeric
            // flag value, on every call, so Airship always follows the most recent consent value.
            UAirship.shared().getPrivacyManager().enable(16);
        } else {
            UAirship.shared().getPrivacyManager().disable(16);
        }
    }

    @Override
    public void onCrashReportConsentsChanged(boolean consentsGiven) {
        super.onCrashReportConsentsChanged(consentsGiven);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler is created only for its constructor's effect; the instance is not stored.
        new RXErrorHandler();

        // When pushEnableNotifications returns false, push token registration is skipped entirely.
        if (getAppConfiguration().pushEnableNotifications()) {
            new RegisterPushToken(this);
        }
    }
}
