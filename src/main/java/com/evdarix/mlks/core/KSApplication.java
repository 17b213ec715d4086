package com.evdarix.mlks.core;

import android.app.Application;

import com.evdarix.dependencyinjection.DIModule;
import com.evdarix.dependencyinjection.DIProvider;
import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.KCSettings;
import com.evdarix.networking.IApiConfiguration;
import com.evdarix.networking.v4.api.client.APIV4RestClient;
import com.evdarix.lib.mlkc.dependencies.managers.PreferencesManager;
import com.evdarix.lib.mlkc.dependencies.managers.tracking.ITrackingManager;
import com.evdarix.lib.mlkc.model.consents.ConsentsType;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.operations.migration.KCMigrateMemberEncryptionOperation;
import com.evdarix.lib.mlkc.utilities.logger.Log;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.events.KSEvent;
import com.evdarix.mlks.module.login.usecase.MigrateLoginPasswordV4toV5UseCase;
import com.evdarix.mlks.utils.StaticHostModelLoader;

import javax.inject.Inject;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.PublishSubject;
import io.realm.Realm;

import com.urbanairship.UAirship;

/**
 * The kiosk application: the configuration (injected by the app's component), the Realm, the core
 * context and the app's container of dependencies, the tracking services, and the consents the
 * user gave, which it passes on to the trackers whenever they change.
 */
public abstract class KSApplication extends Application implements DIProvider {
    public static final String TAG = "KSApplication";

    /**
     * Every KSEvent of the app; the root activity posts to it and the trackers listen to it.
     */
    public final PublishSubject<KSEvent> mKSEvents = PublishSubject.create();

    @Inject
    public KSConfiguration mConfiguration;

    @Inject
    public KCContext mKCContext;

    private DIModule mDependencies;

    private final CompositeDisposable mDisposables = new CompositeDisposable();

    public KSConfiguration getAppConfiguration() {
        return mConfiguration;
    }

    public KCContext getKCContext() {
        return mKCContext;
    }

    public DIModule getDependencies() {
        return mDependencies;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mConfiguration.mContext = this;
        Realm.init(this);
        applyApiSettings(mConfiguration.getApiConfiguration());

        mDependencies = new DIModule(
                this,
                mKCContext,
                mConfiguration,
                mConfiguration.getApiConfiguration(),
                mConfiguration.getAuthConfiguration(),
                mConfiguration.initRefreshConfiguration(mKCContext)
        );
        addDependencies(mDependencies);

        // Airship has to be up before the tracking services that use it are initialised.
        if (mConfiguration.urbanAirshipEnabled()) {
            UAirship.takeOff(this);
        }

        ITrackingManager trackingManager = mDependencies.getTrackingManager();
        trackingManager.init(this);
        observeConsents(mDependencies.getPreferencesManager(), trackingManager);
        migrateMemberPasswords();
    }

    /** The stored passwords move to today's encryption; then a V4 member signs in again through V5. */
    private void migrateMemberPasswords() {
        KCMigrateMemberEncryptionOperation migration = new KCMigrateMemberEncryptionOperation(mKCContext);
        migration.setListener(new KCBaseOperation.Listener<KCMigrateMemberEncryptionOperation, KCMigrateMemberEncryptionOperation.Response>() {
            @Override
            public void onSuccess(KCMigrateMemberEncryptionOperation operation, KCMigrateMemberEncryptionOperation.Response response) {
                new MigrateLoginPasswordV4toV5UseCase(KSApplication.this, mConfiguration.getAuthConfiguration()).migrateIfNeeded();
            }

            @Override
            public void onFailure(KCMigrateMemberEncryptionOperation operation, KCBaseOperation.Error error) {
                Log.e(TAG, "password migration: " + error);
            }
        });
        mKCContext.enqueueOperation(migration);
    }

    /** Points the library's V4 calls, archive downloads, covers and store checks at the configuration's values. */
    private void applyApiSettings(IApiConfiguration api) {
        APIV4RestClient.INSTANCE.setBaseUrl(api.getV4BaseUrl());
        KCSettings settings = mKCContext.getSettings();
        settings.setApiV4BaseUrl(api.getV4BaseUrl());
        settings.setApiV4PointOfSaleMid(api.getKioskPointOfSaleMid());
        settings.setApiV4BasicAuth(api.getKioskBasicAuth());
        settings.setApiV4BusinessMid(api.getKioskBusinessMid());
        settings.setContentBaseUrl(api.getContentBaseUrl());
        StaticHostModelLoader.Companion.install(this, api.getStaticBaseUrl());
        settings.setLazyLoading(mConfiguration.kioskEnableLazyLoading());
        mKCContext.setLicensePublicKey(mConfiguration.licensePublicKey());
    }

    /**
     * Lets the app add its own services (trackers...) to the container once it is built.
     */
    public void addDependencies(DIModule dependencies) {
    }

    /**
     * Each consent is read now and on every change, and given to the app and to the trackers.
     */
    private void observeConsents(PreferencesManager preferences, ITrackingManager trackingManager) {
        mDisposables.add(preferences.observe(PreferencesManager.KEY.ANALYTICS_ENABLED, false)
                .distinctUntilChanged()
                .subscribe(given -> {
                    onAnalyticsConsentsChanged(given);
                    trackingManager.onConsentsChanged(ConsentsType.ANALYTICS, given);
                }, error -> Log.e(TAG, "analytics consent: " + error)));
        mDisposables.add(preferences.observe(PreferencesManager.KEY.CRASH_REPORT_ENABLED, false)
                .distinctUntilChanged()
                .subscribe(given -> {
                    onCrashReportConsentsChanged(given);
                    trackingManager.onConsentsChanged(ConsentsType.CRASH_REPORT, given);
                }, error -> Log.e(TAG, "crash report consent: " + error)));
    }

    public void onAnalyticsConsentsChanged(boolean consentsGiven) {
        Log.d(TAG, "onAnalyticsConsentsChanged: " + consentsGiven);
    }

    public void onCrashReportConsentsChanged(boolean consentsGiven) {
        Log.d(TAG, "onCrashReportConsentsChanged: " + consentsGiven);
    }

    @Override
    public void onTerminate() {
        mDisposables.clear();
        super.onTerminate();
    }
}
