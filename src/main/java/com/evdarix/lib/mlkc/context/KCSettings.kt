package com.evdarix.lib.mlkc.context

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import java.util.UUID

/**
 * Settings of the core library, kept in their own SharedPreferences file. The application sets
 * the ones its configuration decides; the others keep their defaults.
 */
class KCSettings(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * The base URL of API v4 (JSON-RPC): the manifest meta-data [META_API_V4_BASE_URL] when the
     * app declares it, else [DEFAULT_API_V4_BASE_URL].
     */
    var apiV4BaseUrl: String = context.packageManager
        .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        .metaData?.getString(META_API_V4_BASE_URL) ?: DEFAULT_API_V4_BASE_URL

    /** Base of the issue archive URLs: `<base><ticket mid>/download.complete`. */
    var contentBaseUrl: String = DEFAULT_CONTENT_BASE_URL

    /** Sent with every API v4 call as "point_of_sale"; set by the app from its configuration. */
    var apiV4PointOfSaleMid: String? = null

    /** Sent with every API v4 call as auth "basic_auth" and "business". */
    var apiV4BasicAuth: String? = null
    var apiV4BusinessMid: String? = null

    /**
     * The id this device is known by on the servers. Made up once and stored; replaced by an id
     * derived from the Google account when the user picks one.
     */
    fun getDeviceId(kcContext: KCContext): String = synchronized(this) {
        prefs.getString(KEY_DEVICE_ID, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_DEVICE_ID, it).apply()
        }
    }

    fun setDeviceId(kcContext: KCContext, deviceId: String) {
        prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply()
    }

    /** True once the device id comes from a Google account: purchases need it. */
    fun isGoogleAccountDeviceId(): Boolean = prefs.getBoolean(KEY_GOOGLE_ACCOUNT_DEVICE_ID, false)

    fun setIsGoogleAccountDeviceId(value: Boolean) {
        prefs.edit().putBoolean(KEY_GOOGLE_ACCOUNT_DEVICE_ID, value).apply()
    }

    /** The payment service provider slug sent to the API with purchases and product ids. */
    var paymentServiceProvider: String?
        get() = prefs.getString(KEY_PAYMENT_SERVICE_PROVIDER, DEFAULT_PAYMENT_SERVICE_PROVIDER)
        set(value) = prefs.edit().putString(KEY_PAYMENT_SERVICE_PROVIDER, value).apply()

    /** Release formats, preferred first, used to pick the release of an issue to open. */
    fun getReleaseFormats(): List<String>? =
        prefs.getString(KEY_RELEASE_FORMATS, null)?.split(',')?.filter { it.isNotEmpty() }
            ?: DEFAULT_RELEASE_FORMATS

    fun setReleaseFormats(formats: List<String>) {
        prefs.edit().putString(KEY_RELEASE_FORMATS, formats.joinToString(",")).apply()
    }

    /** Downloads only over Wi-Fi. */
    var isWifiOnly: Boolean
        get() = prefs.getBoolean(KEY_WIFI_ONLY, false)
        set(value) = prefs.edit().putBoolean(KEY_WIFI_ONLY, value).apply()

    /** Rights are fetched raw and compiled on the device (API v4). */
    var isRawRightsEnabled: Boolean
        get() = prefs.getBoolean(KEY_RAW_RIGHTS, false)
        set(value) = prefs.edit().putBoolean(KEY_RAW_RIGHTS, value).apply()

    /** In-app purchases are consumed once confirmed, so they can be bought again. */
    var isConsumeInAppPurchase: Boolean
        get() = prefs.getBoolean(KEY_CONSUME_IN_APP, false)
        set(value) = prefs.edit().putBoolean(KEY_CONSUME_IN_APP, value).apply()

    /** Issues of a version are fetched when the version is shown, not with the catalog. */
    var isLazyLoading: Boolean
        get() = prefs.getBoolean(KEY_LAZY_LOADING, false)
        set(value) = prefs.edit().putBoolean(KEY_LAZY_LOADING, value).apply()

    /** The carousel JSON sources. */
    var carouselSourceUrls: List<String>
        get() = prefs.getStringSet(KEY_CAROUSEL_URLS, null)?.toList() ?: emptyList()
        set(value) = prefs.edit().putStringSet(KEY_CAROUSEL_URLS, value.toSet()).apply()

    /** How many issues the remote catalog sends at most per version. */
    var issuesByVersionFromRemoteCatalog: Int
        get() = prefs.getInt(KEY_ISSUES_BY_VERSION, DEFAULT_ISSUES_BY_VERSION)
        set(value) = prefs.edit().putInt(KEY_ISSUES_BY_VERSION, value).apply()

    companion object {
        const val PREFERENCES_NAME = "kc_settings"
        const val META_API_V4_BASE_URL = "com.evdarix.api.v4.baseUrl"
        const val DEFAULT_API_V4_BASE_URL = "http://127.0.0.1:8080/4.0/"
        const val DEFAULT_CONTENT_BASE_URL = "http://127.0.0.1:8080/access/"
        const val DEFAULT_PAYMENT_SERVICE_PROVIDER = "google-play"
        val DEFAULT_RELEASE_FORMATS = listOf("x-ml-pdf")
        const val DEFAULT_ISSUES_BY_VERSION = 52

        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_GOOGLE_ACCOUNT_DEVICE_ID = "is_google_account_device_id"
        private const val KEY_PAYMENT_SERVICE_PROVIDER = "payment_service_provider"
        private const val KEY_RELEASE_FORMATS = "release_formats"
        private const val KEY_WIFI_ONLY = "wifi_only"
        private const val KEY_RAW_RIGHTS = "raw_rights_enabled"
        private const val KEY_CONSUME_IN_APP = "consume_in_app_purchase"
        private const val KEY_LAZY_LOADING = "lazy_loading"
        private const val KEY_CAROUSEL_URLS = "carousel_source_urls"
        private const val KEY_ISSUES_BY_VERSION = "issues_by_version_from_remote_catalog"
    }
}
