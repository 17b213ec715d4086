package com.evdarix.mlks.utils;

import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.module.base.KSWebViewDialogFragment;

import java.lang.ref.WeakReference;

/**
 * The member's web sign-in page (the configuration's memberWebAuthUrl), of which at most one is
 * shown at a time; nothing is shown when the configuration has no such page.
 */
public final class WebAuthUtils {

    public static WeakReference<KSWebViewDialogFragment> sAuthWebView = new WeakReference<>(null);

    private WebAuthUtils() {
    }

    public static void displayAuthWebView(KSRootActivity activity, boolean asDialog) {
        String url = activity.getAppConfiguration().memberWebAuthUrl();
        if (url == null) {
            return;
        }
        KSWebViewDialogFragment current = sAuthWebView.get();
        if (current != null && current.isAdded()) {
            current.dismissAllowingStateLoss();
        }
        KSWebViewDialogFragment fragment = KSWebViewDialogFragment.newInstance(url, null);
        sAuthWebView = new WeakReference<>(fragment);
        if (asDialog) {
            fragment.show(activity.getSupportFragmentManager(), "auth_web_view");
        } else {
            activity.pushFragmentToBackStack(fragment);
        }
    }
}
