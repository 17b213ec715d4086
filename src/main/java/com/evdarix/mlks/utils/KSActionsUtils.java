package com.evdarix.mlks.utils;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.model.KCIssue;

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
}
