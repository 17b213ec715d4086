package com.evdarix.mlks.utils;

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
}
