package com.evdarix.mlks.module.gdpr

import com.evdarix.lib.mlkc.dependencies.managers.PreferencesManager
import com.evdarix.mlks.core.KSRootActivity

/**
 * Names the services behind each consent, from the app's configuration, and stores the choices
 * the user makes on the consent screens.
 */
class GdprSettingPresenter {

    var analyticsAPI: String = ""
    var adsAPI: String = ""
    var crashReportsAPI: String = ""
    var functioningAPI: String = ""
    var exemptedAPI: String = ""

    fun fillOtherApisText(activity: KSRootActivity) {
        val configuration = activity.appConfiguration
        val piano = configuration.getPianoConfiguration() != null
        analyticsAPI = listOfNotNull("Firebase Analytics", if (piano) "Piano Analytics" else null).joinToString(", ")
        // The app carries no advertising service.
        adsAPI = ""
        crashReportsAPI = if (configuration.isSentryEnabled()) "Sentry" else ""
        functioningAPI = listOfNotNull("Firebase Cloud Messaging", if (configuration.urbanAirshipEnabled()) "Airship" else null).joinToString(", ")
        // Piano measures the audience in its consent-exempt mode.
        exemptedAPI = if (piano) "Piano Analytics" else ""
    }

    /**
     * The defaults give every consent, as the "accept all" button does.
     */
    fun saveGDPRSetting(
        activity: KSRootActivity,
        preferencesManager: PreferencesManager,
        authorizeAnalytics: Boolean = true,
        authorizeAd: Boolean = true,
        authorizeCrash: Boolean = true
    ) {
        preferencesManager.set(PreferencesManager.KEY.ANALYTICS_ENABLED, authorizeAnalytics)
        preferencesManager.set(PreferencesManager.KEY.ADS_ENABLED, authorizeAd)
        preferencesManager.set(PreferencesManager.KEY.CRASH_REPORT_ENABLED, authorizeCrash)
    }

    fun saveExemptedSettings(activity: KSRootActivity, preferencesManager: PreferencesManager, enabled: Boolean) {
        preferencesManager.set(PreferencesManager.KEY.EXEMPTED_COOKIES_ENABLED, enabled)
    }
}
