package com.evdarix.mlks.utils;

import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.RequestContext;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.operations.standard.KCUpdateDeviceIdFromGoogleAccountOperation;
import com.evdarix.mlks.R;
import com.evdarix.mlks.core.KSRootActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Actions shared by the kiosk screens. The login flow lives in KSActionsUtilsKt.
 */
public final class KSActionsUtils {

    /**
     * The last Firebase messaging token the app received.
     */
    public static String FIREBASE_TOKEN = null;

    private KSActionsUtils() {
    }

    /**
     * Removes the downloaded content of every release of the issue, cancelling its downloads.
     */
    public static void removeIssueContent(KCContext kcContext, KCIssue issue) {
        KCIssue.removeContent(kcContext, issue, null);
    }

    /**
     * Buys, downloads or opens the issue, as its status and releases decide (KCIssue.requestContent).
     */
    public static void requestIssueContent(KSRootActivity activity, KCIssue issue, RequestContext requestContext, @Nullable ImageView imageView) {
        final KCContext kcContext = activity.getKCContext();
        // A purchase first ties the device id to a Google account (KCIssue.purchase): once that is
        // done the request is made again, and the purchase starts.
        if (KCIssue.getStatus(issue) == KCIssue.Status.PURCHASABLE && !kcContext.getSettings().isGoogleAccountDeviceId()) {
            final String objectId = issue.getObjectId();
            kcContext.addListener(new KCUpdateDeviceIdFromGoogleAccountOperation.ContextListener() {
                @Override
                public void contextWillStartUpdatingDeviceIdFromGoogleAccount(KCUpdateDeviceIdFromGoogleAccountOperation operation, Function0<Unit> callback) {
                    callback.invoke();
                }

                @Override
                public void contextDidFinishUpdatingDeviceIdFromGoogleAccount(KCUpdateDeviceIdFromGoogleAccountOperation operation, Function0<Unit> callback) {
                    kcContext.removeListener(this);
                    KCIssue again = com.evdarix.lib.mlkc.utilities.Utils.getRealmInstance().where(KCIssue.class).equalTo("objectId", objectId).findFirst();
                    if (again != null) {
                        KCIssue.requestContent(kcContext, again, null, requestContext, imageView);
                    }
                    callback.invoke();
                }

                @Override
                public void contextDidFailToUpdateDeviceIdFromGoogleAccount(KCUpdateDeviceIdFromGoogleAccountOperation operation, Function0<Unit> callback) {
                    kcContext.removeListener(this);
                    activity.showMessage(R.string.ks_purchase_failed_title, R.string.ks_purchase_account_needed_text);
                    callback.invoke();
                }
            });
        }
        KCIssue.requestContent(kcContext, issue, null, requestContext, imageView);
    }
}
