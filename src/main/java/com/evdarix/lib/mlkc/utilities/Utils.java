/*
 * Holds the app-wide Realm configuration, schema version 9 with the Migrations steps, and opens
 * Realm instances from it, deleting the database file when a migration is still required. It also
 * reports whether a download or installation operation is pending and checks network connectivity,
 * optionally honouring the user's Wi-Fi-only setting.
 */
package com.evdarix.lib.mlkc.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.model.module.KCRealmModule;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.operations.standard.KCDownloadIssueReleaseOperation;
import com.evdarix.lib.mlkc.operations.standard.KCInstallIssueReleaseOperation;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.exceptions.RealmMigrationNeededException;

public final class Utils {

    //================================================================================
    // Realm Configuration
    //================================================================================

    public static final RealmConfiguration realmConfiguration = new RealmConfiguration.Builder()
            .name("mlkc.realm")
            .schemaVersion(9L)
            .modules(new KCRealmModule())
            .migration(new Migrations())
            .build();

    //================================================================================
    // Public Static Methods : Internal
    //================================================================================

    public static RealmConfiguration getRealmConfiguration() {
        return realmConfiguration;
    }

    public static Realm getRealmInstance() {
        try {
            return Realm.getInstance(getRealmConfiguration());
        }

        catch (RealmMigrationNeededException ex) {
            // When Realm still reports a needed migration, the whole database file is deleted and
            // a fresh empty one opened, so all stored data is lost.
            RealmConfiguration conf = getRealmConfiguration();
            Realm.deleteRealm(conf);

            return Realm.getInstance(conf);
        }
    }

    public static boolean isAnyPendingDownloadOrInstallation() {
        // Returns true as soon as a pending download is found, without looking up installations.
        KCDownloadIssueReleaseOperation downloadOperation = KCBaseOperation.getFirstPendingOperation(KCDownloadIssueReleaseOperation.class);
        if (downloadOperation != null) {
            return true;
        }
        KCInstallIssueReleaseOperation installOperation = KCBaseOperation.getFirstPendingOperation(KCInstallIssueReleaseOperation.class);
        if (installOperation != null) {
            return true;
        }

        return false;
    }

    /**
     * Check if the device has Internet connection. No matter if Wifi or mobile network.
     */
    public static boolean isConnected(@NonNull final Context context) {
        final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            // There must be an active network and it must be connected; with no active network the
            // result is false.
            return ((networkInfo != null) && networkInfo.isConnected());
        }
        return false;
    }

    /**
     * Similar to {@link #isConnected(Context)} but also considering wifi only constraint.
     */
    public static boolean isConnectedConsideringWifiOnly(@NonNull final KCContext ctx) {
        // Example: with Wi-Fi only enabled and the device on mobile data, the first test passes
        // but the second fails, so the result is false; with Wi-Fi only disabled any connection is
        // enough.
        return isConnected(ctx.getAndroidContext()) &&
               (!ctx.getSettings().isWifiOnly() || isWifiConnected(ctx.getAndroidContext()));
    }

    /**
     * Checks if the device has Wi-Fi connection.
     */
    public static boolean isWifiConnected(@NonNull final Context context) {
        final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            // The active network's type must also be Wi-Fi, so a Wi-Fi link that is not the active
            // network does not count.
            return ((networkInfo != null) && networkInfo.isConnected() && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI));
        }
        return false;
    }

}
