/*
 * Turns a deep-link string into navigation inside the root activity. parseDeeplink validates the
 * string and parses it as a URI. When the scheme is the app's own deep-link scheme, it first
 * offers the URI to the configuration, then dispatches on the host either to a menu screen or to
 * one of the handle methods, which read the path. Links not consumed that way but using http or
 * https are opened externally with ACTION_VIEW. Each method returns whether the link was consumed;
 * the catalog and news handlers fall back to a default screen and so always return true.
 */
package com.evdarix.mlks.utils;

import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.dependencyinjection.DIModule;
import com.evdarix.lib.mlkc.model.KCCategory;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.logger.Log;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.config.menu.KSMenuTypeItem;
import com.evdarix.mlks.core.KSApplication;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.core.events.KSEvent;
import com.evdarix.mlks.module.base.KSWebViewDialogFragment;
import com.evdarix.mlks.module.kiosk.KSKioskFragment;
import com.evdarix.mlks.module.kiosk.KSTitlePagerFragment;
import com.evdarix.mlks.module.kiosk.catalog.KSKioskCategoryDetailFragment;
import com.evdarix.mlks.module.kiosk.issue.KSKioskIssueFragment;
import com.evdarix.mlks.module.library.KSLibraryFragment;
import com.evdarix.mlks.module.login.SsoLoginActivity;
import com.evdarix.mlks.module.login.SsoLogoutActivity;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class DeepLinkingUtils
{
    public static final String TAG = "DeepLinkingUtils";

    /**
     * Parse and treat the redirection url contained in a deeplink.
     */
    public static boolean parseDeeplink(@NonNull KSRootActivity kioskActivity, @Nullable String urlString)
    {
        Log.d(TAG, "parseDeeplink: for url: " + urlString);

        KSConfiguration configuration = kioskActivity.getAppConfiguration();

        // Null and empty strings are rejected before parsing, so the caller gets false and no
        // navigation happens.
        if (urlString == null || urlString.isEmpty())
        {
            Log.w(TAG, "parseDeeplink: WARNING ! Url is null or empty. Skipping.");
            return false;
        }

        // URI
        URI uri;
        try
        {
            // A malformed string throws URISyntaxException, which is logged and turned into false
            // rather than propagated.
            uri = new URI(urlString);
        }
        catch (URISyntaxException e)
        {
            Log.e(TAG, e.getLocalizedMessage());
            return false;
        }

        // Scheme
        if (uri.getScheme() == null)
        {
            // Returning here guarantees a non-null scheme for isAppDeeplink and for the final
            // switch, both of which call methods on it.
            Log.e(TAG, "Scheme is not defined.");
            return false;
        }

        Log.d(TAG, "parseDeeplink: with scheme: " + uri.getScheme() + ", host: " + uri.getHost()
                + ", path: " + uri.getPath());

        // Host
        if (uri.getHost() != null && isAppDeeplink(uri, configuration))
        {
            // The configuration gets the first chance to consume the link; only when it returns
            // false does the built-in host table below apply.
            if (configuration.deepLink(kioskActivity, uri))
            {
                return true;
            }

            // An unknown host leaves this switch and falls through to the scheme check below.
            switch (uri.getHost())
            {
                case "about":
                    kioskActivity.onDisplayMenuAsked(KSMenuTypeItem.ABOUT);
                    return true;
                case "library":
                    return handleLibraryDeeplink(configuration, kioskActivity, uri);
                case "catalog":
                    return handleCatalogDeeplink(kioskActivity, uri);
                case "news":
                    return handleNewsDeeplink(kioskActivity, uri);
                case "consent":
                    kioskActivity.onDisplayMenuAsked(KSMenuTypeItem.CONSENT);
                    return true;
                case "oauth2":
                    return handleSsoDeeplink(kioskActivity, uri);
                // A restore link is reported as not consumed and never reaches the scheme check.
                case "restore":
                    return false;
                case "settings":
                    kioskActivity.onDisplayMenuAsked(KSMenuTypeItem.SETTINGS);
                    return true;
                case "terms-of-use":
                    kioskActivity.onDisplayMenuAsked(KSMenuTypeItem.TERMS_OF_USE);
                    return true;
                case "terms-of-sale":
                    kioskActivity.onDisplayMenuAsked(KSMenuTypeItem.TERMS_OF_SALE);
                    return true;
                case "privacy-policy":
                    kioskActivity.onDisplayMenuAsked(KSMenuTypeItem.PRIVACY_POLICY);
                    return true;
                case "legal-notice":
                    kioskActivity.onDisplayMenuAsked(KSMenuTypeItem.LEGAL_NOTICE);
                    return true;
                case "offers":
                    kioskActivity.onDisplayMenuAsked(KSMenuTypeItem.OFFERS);
                    return true;
                case "tutorial":
                    kioskActivity.onDisplayMenuAsked(KSMenuTypeItem.TUTORIAL);
                    return true;
                case "my-account":
                    kioskActivity.onDisplayMenuAsked(KSMenuTypeItem.LOGIN);
                    return true;
                case "web-view":// Open a dialog with a webview, path is encoded
                    if (uri.getPath() != null && !uri.getPath().isEmpty())
                    {
                        // substring(1) drops the leading slash, and the rest is percent-decoded
                        // twice, so a doubly encoded sequence such as %2520 becomes %20 and then a
                        // space.
                        kioskActivity.pushFragment(KSWebViewDialogFragment
                                .newInstance(Uri.decode(Uri.decode(uri.getPath().substring(1))), ""));

                        return true;
                    }
                    // A null or empty path returns false here instead of reaching the scheme
                    // check.
                    return false;
            }
        }

        // Scheme
        switch (uri.getScheme())
        {
            // The scheme is non-null here because of the earlier check; web links not consumed
            // above are handed to whatever activity handles ACTION_VIEW.
            case "http":
            case "https":
                // The java.net.URI is converted to an Android Uri through its string form, because
                // the intent needs the Android type.
                kioskActivity.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(uri.toString())));
                return true;
        }

        return false;
    }

    public static boolean isAppDeeplink(URI uri, KSConfiguration configuration)
    {
        // The scheme is lowercased and compared with the prefix followed by the lowercased app
        // identifier; for example prefix "ks" and identifier "MyApp" give "ksmyapp", which matches
        // both "ksmyapp" and "KSMyApp". The prefix is not lowercased, so only a lowercase prefix
        // can match.
        return uri.getScheme().toLowerCase(Locale.ENGLISH)
                .equals(configuration.deepLinksPrefix() + configuration.appIdentifier()
                        .toLowerCase(Locale.ENGLISH));
    }

    /**
     * Parse the deeplink path to open the matching library tab.
     */
    public static boolean handleLibraryDeeplink(KSConfiguration configuration, KSRootActivity activity, URI uri)
    {
        // Path
        if (uri.getPath() == null)
        {
            // Opaque URIs have no path; for those the library is not opened and false is returned.
            return false;
        }

        // Only exact paths match here, so "/editions/" misses and opens the default library below.
        switch (uri.getPath())
        {
            case "/editions":
                // The index passed to newInstance selects the library tab: 0 here, 1 for purchases
                // below.
                activity.setRootFragment(KSLibraryFragment.newInstance(0));
                return true;
            case "/my-purchases":
                if (configuration.libraryEnableMyPurchase())
                {
                    activity.setRootFragment(KSLibraryFragment.newInstance(1));
                    return true;
                }

                // When purchases are disabled, the link is refused instead of falling back to the
                // default library.
                return false;
        }

        // Any other path, including an empty one, opens the library built with the no-argument
        // constructor.
        activity.setRootFragment(new KSLibraryFragment());// Open default library
        return true;
    }

    /**
     * Parse the deeplink path to retrieve the title, issue, category or article to open.
     */
    public static boolean handleCatalogDeeplink(KSRootActivity activity, URI uri)
    {
        KCIssue issue;
        KCCategory category;
        String query;

        // Path
        if (uri.getPath() != null)
        {
            if (uri.getPath().startsWith("/title/"))
            {
                // Everything after the prefix is used as the identifier, further slashes included:
                // "/title/abc/1" looks up mid "abc/1".
                query = uri.getPath().substring(7); // 7 = length of "/title/"
                KCTitle title = Utils.getRealmInstance().where(KCTitle.class)
                        .equalTo("mid", query)
                        .findFirst();

                // A title opens only if it has at least one category, because the pager is built
                // from the first one; otherwise control falls through to the default kiosk.
                if (title != null && title.getCategories() != null && !title.getCategories().isEmpty())
                {
                    // Create extras and send the deeplink event
                    Map<String, Object> extras = new HashMap<>(1);
                    extras.put("title", title.getMid());
                    // Observers of the activity's event stream are told which title was
                    // deep-linked, under the key "title", before the pager is pushed.
                    activity.getKSEvents().onNext(new KSEvent(KSEvent.Event.DEEPLINK_TITLE, extras));

                    activity.pushFragment(KSTitlePagerFragment.newInstance(title.getCategories().first(), title));
                    return true;
                }
            }
            else if (uri.getPath().startsWith("/category/"))
            {
                query = uri.getPath().substring(10); // 10 = length of "/category/"
                category = Utils.getRealmInstance().where(KCCategory.class)
                        .equalTo("mid", query)
                        .findFirst();

                // An unknown category mid, like an unknown issue mid below, falls through to the
                // default kiosk.
                if (category != null)
                {
                    activity.pushFragment(KSKioskCategoryDetailFragment.newInstance(category));
                    return true;
                }
            }
            else if (uri.getPath().startsWith("/issue/"))
            {
                query = uri.getPath().substring(7); // 7 = length of "/issue/"
                issue = Utils.getRealmInstance().where(KCIssue.class)
                        .equalTo("mid", query)
                        .findFirst();

                if (issue != null)
                {
                    activity.pushFragment(KSKioskIssueFragment.newInstance(issue));
                    return true;
                }
            }
            else if (uri.getPath().startsWith("/news/article/"))
            {
                query = uri.getPath().substring(14); // 14 = length of "/news/article/"
                // Unlike the news handler, this branch does not check for an article manager; an
                // empty id falls through to the default kiosk.
                if (!query.isEmpty())
                {
                    activity.goToArticleWithLoading(false, query);
                    return true;
                }
            }
        }

        // Else launch default catalog
        activity.setRootFragment(new KSKioskFragment());// Open default kiosk

        // Reached for a null path, an unmatched prefix or a failed lookup, so this handler always
        // reports the link as consumed.
        return true;
    }

    /**
     * Parse the deeplink path to retrieve the article or feed id to open.
     */
    public static boolean handleNewsDeeplink(KSRootActivity activity, URI uri)
    {
        String query;
        // The dependency container is read from the application object, so the cast requires the
        // activity's application to be a KSApplication.
        DIModule di = ((KSApplication) activity.getApplication()).getDependencies();

        // Path
        if (uri.getPath() != null)
        {
            if (uri.getPath().startsWith("/article/"))
            {
                // 9 = length of "/article/"
                query = uri.getPath().substring(9);
                // Without an article manager the article is not opened; the warning is logged and
                // the default news screen is shown instead.
                if (di.getArticlesManager() == null)
                {
                    Log.w(TAG, "warning: deeplink: " + uri.toString() + ", can't open because no article manager dependency");
                }
                else if (!query.isEmpty())
                {
                    activity.goToArticleWithLoading(false, query);
                    return true;
                }
                else
                {
                    Log.e(TAG, "error: deeplink: " + uri.toString() + ", missing article id");
                }
            }
            else if (uri.getPath().startsWith("/feed/"))
            {
                // An empty feed id, as in "/feed/", logs an error and falls back to the default
                // news screen.
                query = uri.getPath().substring(6); // 6 = length of "/feed/"
                if (!query.isEmpty())
                {
                    activity.onDisplayFeedAsked(query);
                    return true;
                }
                else
                {
                    Log.e(TAG, "error: deeplink: " + uri.toString() + ", missing feed id");
                }
            }
        }

        // Open default news screen
        activity.onDisplayNewsAsked();

        // Every path through this method ends in a screen being shown, so it always returns true.
        return true;
    }

    /**
     * handleSsoDeeplink handles the SSO deeplinks (external login, login and logout)
     */
    public static boolean handleSsoDeeplink(KSRootActivity activity, URI uri)
    {
        String path = uri.getPath();

        Log.d(TAG, "manageSsoDeeplink: " + uri.toString());

        if (path != null)
        {
            // The longer prefix must be tested first, because "/login_external" also starts with
            // "/login" and would otherwise start the plain login flow.
            if (path.startsWith("/login_external"))
            {
                // The raw, still percent-encoded query goes to the login screen only when no
                // member is authenticated; either way the link counts as consumed.
                if (KCMember.getMainAuthenticatedMember() == null)
                {
                    Log.d(TAG, "manageSsoDeeplink: login_external without member and query: " + uri.getRawQuery());
                    activity.startActivity(SsoLoginActivity.Companion.newIntent(activity, uri.getRawQuery()));
                }
                else
                {
                    Log.d(TAG, "manageSsoDeeplink: no need to login_external because member is already connected");
                }

                return true;
            }
            else if (path.startsWith("/login"))
            {
                // The full link is forwarded as the intent's data.
                activity.startActivity(SsoLoginActivity.Companion.newIntent(activity, null).setData(Uri.parse(uri.toString())));

                return true;
            }
            else if (path.startsWith("/logout"))
            {
                activity.startActivity(SsoLogoutActivity.Companion.newIntent(activity).setData(Uri.parse(uri.toString())));

                return true;
            }
        }

        // A null or unrecognised path returns false, and parseDeeplink returns that value directly
        // without trying the http/https fallback.
        return false;
    }
}
