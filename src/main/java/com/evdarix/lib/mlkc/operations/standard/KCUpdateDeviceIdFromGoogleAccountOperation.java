/*
 * Lets the user pick a Google account and turns it into a new device id, an MD5 hash of a fixed
 * prefix plus the account name, which is saved in the settings before the device token and rights
 * are invalidated. execute notifies the matching context listeners, whose will-start callback
 * leads into requestAccountSelection. That method parks the instance in the static
 * pendingOperation, asks for GET_ACCOUNTS if needed and opens the picker. The host activity must
 * forward its activity and permission results to the static onActivityResult and
 * onRequestPermissionsResult, which resume the parked operation; finish clears it and notifies
 * listeners of failure or success.
 */
package com.evdarix.lib.mlkc.operations.standard;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.AccountPicker;
import com.evdarix.lib.mlkc.R;
import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.KCContextListener;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.utilities.general.KCMD5;
import com.evdarix.lib.mlkc.utilities.logger.Log;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

public final class KCUpdateDeviceIdFromGoogleAccountOperation extends KCBaseOperation<KCUpdateDeviceIdFromGoogleAccountOperation, KCUpdateDeviceIdFromGoogleAccountOperation.Response> {

    //================================================================================
    // Internal Class : Response
    //================================================================================

    public static class Response {

        /**
         * True when the new id differs from the one stored before; choosing the same account again
         * yields the same hash and so false.
         */
        public final boolean didChangeDeviceId;
        /**
         * Name of the chosen account, which is also saved as the picker's preselection for the
         * next run.
         */
        public final String accountName;

        public Response(boolean didChangeDeviceId, String accountName) {
            this.didChangeDeviceId = didChangeDeviceId;
            this.accountName = accountName;
        }

    }

    //================================================================================
    // Public Interface : ContextListener
    //================================================================================

    public interface ContextListener extends KCUpdateDeviceIdFromGoogleAccountOperationContextListener {

    }

    //================================================================================
    // Properties
    //================================================================================

    public static final String TAG = "KCUpdateDeviceIdFromGoogleAccountOperation";

    /**
     * The one operation waiting on a picker or permission result; the static callbacks resume it,
     * execute refuses to start while it is set, and finish resets it to null.
     */
    public static KCUpdateDeviceIdFromGoogleAccountOperation pendingOperation = null;

    //================================================================================
    // Overridden
    //================================================================================

    @Override
    public void execute() {
        // Only one selection flow may be in progress, since the static activity callbacks can
        // resume just one operation.
        if (pendingOperation != null) {
            triggerFailure(-2, "There is already an operation running to compute device id from google account.");
            return;
        }

        // Only listeners implementing this operation's ContextListener take part in the
        // notifications.
        List<ContextListener> listeners = new ArrayList<>();
        for (KCContextListener contextListener : mKCCtx.getListeners()) {
            if (contextListener instanceof ContextListener) {
                listeners.add((ContextListener) contextListener);
            }
        }

        // With no such listener, execute returns here without starting the selection and without
        // reporting a result.
        if (listeners.isEmpty()) {
            return;
        }

        // Account selection starts only through the callback handed to notifyWillStart, after the
        // listeners have been told.
        KCUpdateDeviceIdFromGoogleAccountOperationExtKt.notifyWillStart(this, listeners, 0, this::beginAccountSelection);
    }

    @Override
    public void finish() {
        // Cleared first, so a new operation can be executed even when no listener is notified
        // below.
        pendingOperation = null;

        List<ContextListener> listeners = new ArrayList<>();
        for (KCContextListener contextListener : mKCCtx.getListeners()) {
            if (contextListener instanceof ContextListener) {
                listeners.add((ContextListener) contextListener);
            }
        }

        if (listeners.isEmpty()) {
            return;
        }

        // A set result error decides whether listeners hear of failure or of success.
        if (getResultError() != null) {
            KCUpdateDeviceIdFromGoogleAccountOperationExtKt.notifyDidFail(this, listeners, 0, () -> null);
        } else {
            KCUpdateDeviceIdFromGoogleAccountOperationExtKt.notifyDidFinish(this, listeners, 0, () -> null);
        }
    }

    //================================================================================
    // Constructor
    //================================================================================

    public KCUpdateDeviceIdFromGoogleAccountOperation(@NonNull KCContext ctx) {
        // Scheduled on the main worker; the steps below request permissions, show a dialog and
        // start an activity.
        super(ctx, Worker.MAIN);
    }

    //================================================================================
    // Helper Methods
    //================================================================================

    public final Unit beginAccountSelection() {
        requestAccountSelection();
        return null;
    }

    /**
     * Runs once the device token invalidation calls back; rights are invalidated before success is
     * reported. Example: a previous id of null makes equals return false, so didChangeDeviceId is
     * true.
     */
    public final Unit completeDeviceIdUpdate(String deviceId, String previousDeviceId, String accountName) {
        mKCCtx.invalidateRights();
        triggerSuccess(new Response(!deviceId.equals(previousDeviceId), accountName));
        return Unit.INSTANCE;
    }

    public final void showAccountPicker(Activity activity, Account[] accounts) {
        // The account name saved by an earlier successful run is looked up so the picker can show
        // that account preselected.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mKCCtx.getAndroidContext());
        String selectedAccountName = prefs.getString("SP_SELECTED_GOOGLE_ACCOUNT", null);
        Account selectedAccount = null;

        if (selectedAccountName != null) {
            // There is no break, so if the name matched several entries the last would win; with
            // no match the picker gets null and preselects nothing.
            for (Account account : accounts) {
                if (account.name.equals(selectedAccountName)) {
                    selectedAccount = account;
                }
            }
        }

        // Restricts the choice to accounts of type com.google and passes the preselected account
        // and the library's description text.
        Intent googlePicker =
                AccountPicker.newChooseAccountIntent(
                        selectedAccount,
                        null,
                        new String[]{"com.google"},
                        false,
                        activity.getString(R.string.kc_choose_google_account_description),
                        null,
                        null,
                        null
                );

        try {
            // Request code 101 marks the picker; its result reaches the host activity, which must
            // pass it to the static onActivityResult.
            activity.startActivityForResult(googlePicker, 101);
        } catch (ActivityNotFoundException e) {
            // With no activity able to show the picker, the operation fails instead of waiting for
            // a result that cannot arrive.
            triggerFailure(TAG, "Activity not found exception.");
        }
    }

    public final void requestAccountSelection() {
        // Set before the permission check, because onRequestPermissionsResult finds the operation
        // through this field and calls this method again once access is granted.
        pendingOperation = this;

        Activity activity = mKCCtx.getCurrentActivity();

        if (activity != null) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                // Request code 4012; the outcome arrives in the static onRequestPermissionsResult,
                // and this call returns without opening the picker.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.GET_ACCOUNTS}, 4012);
            } else {
                AccountManager accountManager = AccountManager.get(mKCCtx.getAndroidContext());
                Account[] accounts = accountManager.getAccountsByType("com.google");

                // With two or more Google accounts a warning dialog comes first and the picker
                // opens only from its OK button; with zero or one the picker opens at once.
                if (accounts.length > 1) {
                    new AlertDialog.Builder(activity)
                            .setMessage(R.string.multiple_account_warning)
                            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    launchAccountPicker(KCUpdateDeviceIdFromGoogleAccountOperation.this, activity, accounts);
                                }
                            })
                            .show();
                } else {
                    showAccountPicker(activity, accounts);
                }
            }
        } else {
            // No current activity means neither dialog nor picker can be shown, so the operation
            // fails immediately.
            triggerFailure(TAG, "Activity is null. Cannot launch Intent.");
        }
    }

    /**
     * The request code is not examined; any result delivered while this operation is pending is
     * read as the picker's chosen account.
     */
    public final void handleAccountPickerResult(int requestCode, int resultCode, Intent data) {
        // Stays true unless a non-empty account name arrives, so a cancelled picker and a missing
        // name both end in failure code -16.
        boolean didFail = true;

        if (resultCode == Activity.RESULT_OK) {
            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

            if ((accountName != null) && !accountName.isEmpty()) {
                // The old id is read before it is overwritten so completeDeviceIdUpdate can tell
                // whether it changed.
                final String previousDeviceId = mKCCtx.getSettings().getDeviceId(mKCCtx);
                // The id depends only on the account name, so the same account always maps to the
                // same id.
                final String deviceId = KCMD5.encode("DEVICE_ID_SALT_PLACEHOLDER" + accountName);

                mKCCtx.getSettings().setDeviceId(mKCCtx, deviceId);
                // Records that the current id was derived from a Google account.
                mKCCtx.getSettings().setIsGoogleAccountDeviceId(true);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mKCCtx.getAndroidContext());
                // apply writes the preference asynchronously; the stored name is used only to
                // preselect the account next time.
                prefs.edit()
                        .putString("SP_SELECTED_GOOGLE_ACCOUNT", accountName)
                        .apply();

                // Cleared before the asynchronous step, because success is reported later by
                // completeDeviceIdUpdate rather than here.
                didFail = false;

                // The result is triggered only when the device token invalidation calls back.
                mKCCtx.invalidateDeviceToken(() -> completeDeviceIdUpdate(deviceId, previousDeviceId, accountName));
            }
        }

        if (didFail) {
            triggerFailure(-16, "Unable to update device id. It appears the user didn't provide any valid google account.");
        }
    }

    //================================================================================
    // Public Static Methods
    //================================================================================

    public static void onActivityResult(final @NonNull KCContext ctx, int requestCode, int resultCode, @NonNull Intent data) {
        // The static field is copied once, so the null check and the call use the same operation.
        final KCUpdateDeviceIdFromGoogleAccountOperation operation = pendingOperation;

        if (operation != null) {
            operation.handleAccountPickerResult(requestCode, resultCode, data);
        } else {
            // A result with no parked operation is only logged.
            Log.w(TAG, "There is no resumable operation to retrieve device id from google account.");
        }
    }

    public static void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        KCUpdateDeviceIdFromGoogleAccountOperation operation = pendingOperation;

        if (operation != null) {
            // An interrupted permission request delivers an empty result array
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                operation.requestAccountSelection();
            } else {
                // Only the first grant result is inspected, matching the single permission
                // requested in requestAccountSelection.
                operation.triggerFailure("GET_ACCOUNT permission not granted by user.");
            }
        }
    }

    /**
     * Static bridge used by the anonymous dialog listener to open the picker for the given
     * operation.
     */
    public static void launchAccountPicker(KCUpdateDeviceIdFromGoogleAccountOperation operation, Activity activity, Account[] accounts) {
        operation.showAccountPicker(activity, accounts);
    }

}
