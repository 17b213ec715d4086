package com.evdarix.mlks.utils;

import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.RequestContext;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.mlks.core.KSRootActivity;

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
        KCIssue.requestContent(activity.getKCContext(), issue, null, requestContext, imageView);
    }
}
