package com.evdarix.lib.mlkc.dependencies.managers

import io.reactivex.Observable

/** The user's switches (consents, debug options), read now or followed as they change. */
interface PreferencesManager : IManager {

    enum class KEY(val key: String) {
        ANALYTICS_ENABLED("analytics_enabled"),
        ADS_ENABLED("ads_enabled"),
        CRASH_REPORT_ENABLED("crash_report_enabled"),
        EXEMPTED_COOKIES_ENABLED("exempted_cookies_enabled"),
        SMART_CROP_ENABLED("smart_crop_enabled"),
        TEXT_TO_SPEECH_ENABLED("text_to_speech_enabled")
    }

    fun getSync(key: KEY, default: Boolean): Boolean

    fun set(key: KEY, value: Boolean)

    /** The current value, then each new one. */
    fun observe(key: KEY, default: Boolean): Observable<Boolean>
}
