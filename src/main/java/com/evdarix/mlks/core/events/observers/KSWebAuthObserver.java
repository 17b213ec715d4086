/*
 * Reacts to app lifecycle events to manage the shared authentication web view held in
 * `WebAuthUtils.sAuthWebView`. On `APP_START`, unless the reader activity has just finished, it
 * checks the main authenticated member's raw JSON info. If its "expireDate" has passed, it logs
 * out through the member repository, and the logout callback `onLogoutResult` then shows the web
 * view. With no member or no raw info, it shows the web view directly when
 * `shouldDisplayAuthWebView` allows it. On `APP_STOP` it dismisses the web view.
 */
package com.evdarix.mlks.core.events.observers;

import androidx.annotation.NonNull;

import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.MalformedJsonException;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.utilities.general.KCDate;
import com.evdarix.lib.mlkc.utilities.general.KCJSON;
import com.evdarix.lib.mlkc.utilities.logger.Log;
import com.evdarix.mlks.core.KSApplication;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.core.events.KSEvent;
import com.evdarix.mlks.utils.WebAuthUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.Date;
import java.util.Map;

import kotlin.Result;
import kotlin.Unit;

/**
 * Manages the WebAuth web view
 * (display on app start, logout of expired WebAuth sessions, dismissal on app stop)
 */
public final class KSWebAuthObserver implements Observer<KSEvent> {

    public final static String TAG = "KSWebAuthObserver";

    public final KSRootActivity activity;

    public KSWebAuthObserver (final @NonNull KSRootActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSubscribe(Disposable d) {

    }

    /**
     * Checks if we should present the authentication webview
     *
     * @return true if should display the auth webview
     */
    public final boolean shouldDisplayAuthWebView() {
        // True when no web view is held, or when the held one is a dialog or is not visible. It is
        // false only when a visible, non-dialog web view already exists, which prevents showing it
        // a second time.
        return (null != WebAuthUtils.sAuthWebView.get() && (WebAuthUtils.sAuthWebView.get().isDialog() || !WebAuthUtils.sAuthWebView.get().isVisible())) || null == WebAuthUtils.sAuthWebView.get();
    }

    /**
     * Manages actions to execute when logout ends (can be success or failure)
     *
     * @param result success or failure
     * @return Unit
     */
    public final Unit onLogoutResult(Result result) {

        // The result is not inspected, so a failed logout leads to the same display as a
        // successful one.
        if (this.shouldDisplayAuthWebView()) {
            WebAuthUtils.displayAuthWebView(activity, false);
        }

        // The logout callback is a Kotlin function type, so this method must return the `Unit`
        // singleton.
        return Unit.INSTANCE;
    }

    @Override
    public void onNext(KSEvent event) {
        switch (event.getEvent()) {

            case APP_START:
                // Returning from the reader skips every check below, so the web view is neither
                // shown nor triggers a logout.
                if (this.activity.isReaderActivityJustFinished()) {
                    return;
                }

                KCMember authenticatedMember = KCMember.getMainAuthenticatedMember();
                if (null != authenticatedMember && null != authenticatedMember.getRawInfo()) {
                    Map<String, Object> rawInfo = null;
                    try {
                        // A parse failure is logged and leaves `rawInfo` null, so the member is
                        // neither logged out nor shown the web view.
                        rawInfo = (Map<String, Object>) KCJSON.fromJSON(authenticatedMember.getRawInfo());
                    } catch (MalformedJsonException | JsonSyntaxException e) {
                        Log.e(TAG, e.getMessage());
                    }
                    if (null != rawInfo) {
                        Date expireDate = KCDate.asDate((String) rawInfo.get("expireDate"));
                        // Only an expiry date strictly before the current time triggers a logout.
                        // A member whose session has not expired gets no web view at all on this
                        // start.
                        if (null != expireDate && expireDate.before(new Date())
                                && this.activity.getApplicationContext() instanceof KSApplication) {
                            KSApplication app = (KSApplication) this.activity.getApplicationContext();
                            app.getDependencies().getMemberRepository()
                                    .logout(result -> this.onLogoutResult(result));
                        }
                    }
                } else if (this.shouldDisplayAuthWebView()) {
                    WebAuthUtils.displayAuthWebView(this.activity, false);
                }
                break;

            // On app stop, we dismiss the auth web view
            case APP_STOP:
                if (null != WebAuthUtils.sAuthWebView.get()) {
                    // `dismissAllowingStateLoss` lets the dialog fragment be dismissed even after
                    // the activity has saved its state, which can already have happened by the
                    // time the stop event arrives.
                    WebAuthUtils.sAuthWebView.get().dismissAllowingStateLoss();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onError(Throwable e) {

    }

    @Override
    public void onComplete() {

    }
}
