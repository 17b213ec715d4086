package com.evdarix.mlks.utils

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evdarix.mlks.R
import com.evdarix.mlks.config.menu.KSMenuTypeItem
import com.evdarix.mlks.core.KSApplication
import com.evdarix.mlks.core.KSRootActivity
import com.evdarix.lib.mlkc.dependencies.managers.PreferencesManager

/**
 * The consent banner shown over a screen while consents are enabled in the configuration and the
 * user has not given the analytics consent; its button opens the consent screen.
 */
object GDPRUtils {

    private const val TAG_BANNER = "ks_gdpr_banner"

    @JvmStatic
    fun addGDPRUtils(rootActivity: KSRootActivity, parent: ViewGroup) {
        val preferences = (rootActivity.application as KSApplication).dependencies.preferencesManager
        if (!rootActivity.appConfiguration.isConsentEnabled() ||
            preferences.getSync(PreferencesManager.KEY.ANALYTICS_ENABLED, false) ||
            parent.findViewWithTag<View?>(TAG_BANNER) != null) {
            return
        }
        val banner = LayoutInflater.from(rootActivity).inflate(R.layout.ks_gdpr_banner, parent, false)
        banner.tag = TAG_BANNER
        banner.findViewById<View>(R.id.ks_gdpr_banner_button).setOnClickListener {
            removeView(parent)
            rootActivity.onDisplayMenuAsked(KSMenuTypeItem.CONSENT)
        }
        parent.addView(banner)
    }

    @JvmStatic
    fun removeView(parent: ViewGroup) {
        parent.findViewWithTag<View>(TAG_BANNER)?.let { parent.removeView(it) }
    }
}
