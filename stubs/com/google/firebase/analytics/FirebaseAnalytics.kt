// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics): no service behind it,
// it keeps the collection switch and the consent given by the app, and logs them.
package com.google.firebase.analytics

import android.content.Context
import android.util.Log

class FirebaseAnalytics private constructor() {

    enum class ConsentType { AD_STORAGE, ANALYTICS_STORAGE, AD_USER_DATA, AD_PERSONALIZATION }

    enum class ConsentStatus { GRANTED, DENIED }

    private var collectionEnabled = true
    private val consentStatus = mutableMapOf<ConsentType, ConsentStatus>()

    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
        Log.d(TAG, "setAnalyticsCollectionEnabled: $enabled")
    }

    fun setConsent(consentSettings: Map<ConsentType, ConsentStatus>) {
        consentStatus.putAll(consentSettings)
        Log.d(TAG, "setConsent: $consentStatus")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val shared by lazy { FirebaseAnalytics() }

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = shared
    }
}
