/*
 * Builds the data-consent settings screen and saves the user's choices. onViewCreated loads the
 * app name, a theme colour, the preferences manager and the presenter's per-category API texts,
 * then runs each section setup. Each setup fills an HTML description with the colour and app name,
 * swaps a placeholder phrase for the presenter's API list, and restores its switch from
 * preferences. Both buttons save through the presenter and then go back. The binding exists only
 * between onCreateView and onDestroyView.
 */
package com.evdarix.mlks.module.gdpr

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import com.evdarix.components.utils.setHTMLText
import com.evdarix.components.utils.visible
import com.evdarix.lib.mlkc.dependencies.managers.PreferencesManager
import com.evdarix.mlks.R
import com.evdarix.mlks.core.KSApplication
import com.evdarix.mlks.databinding.FragmentSettingGdprBinding
import com.evdarix.mlks.module.base.KSFragment

class GDPRSettingFragment : KSFragment() {

    val presenter: GdprSettingPresenter =
        GdprSettingPresenter()
    /**
     * Non-null only from onCreateView until onDestroyView, so every binding!! access must stay
     * inside that view lifetime.
     */
    private var binding: FragmentSettingGdprBinding? = null
    /**
     * These lateinit fields are set in onViewCreated; calling any setup method earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var appName: String
    lateinit var otherAPis: String
    lateinit var mainColor: String
    lateinit var preferencesManager: PreferencesManager

    private fun setButtonListeners() {
        binding!!.acceptAllButton.setOnClickListener {
            onAcceptAllClicked()
        }
        binding!!.saveButton.setOnClickListener {
            onSaveClicked()
        }
    }

    /**
     * Passes no consent flags, so the saved values are whatever defaults saveGDPRSetting declares.
     */
    private fun onAcceptAllClicked() {
        presenter.saveGDPRSetting(
            rootActivity,
            preferencesManager
        )
        rootActivity.onBackPressed()
    }

    /**
     * Only the analytics, ads and crash switches are saved; the functioning switch is never read
     * here.
     */
    private fun onSaveClicked() {
        presenter.saveGDPRSetting(
            rootActivity,
            preferencesManager,
            authorizeAnalytics = binding!!.gdprAnalyticsSwitch.isChecked,
            authorizeAd = binding!!.gdprAdsSwitch.isChecked,
            authorizeCrash = binding!!.gdprCrashSwitch.isChecked
        )
        rootActivity.onBackPressed()
    }

    private fun onExemptLearnMoreClicked() {
        rootActivity.pushFragmentToBackStack(ExemptedCookiesFragment.newInstance(presenter))
    }

    /**
     * One shared listener relabels whichever switch changed. It is attached before the setup
     * methods assign isChecked, so a stored state that differs from the layout's also gets its
     * label updated.
     */
    private fun setSwitchListeners() {
        val switchListener = CompoundButton.OnCheckedChangeListener { button, isChecked ->
            onSwitchToggled(button, isChecked)
        }
        binding!!.gdprCrashSwitch.setOnCheckedChangeListener(switchListener)
        binding!!.gdprAnalyticsSwitch.setOnCheckedChangeListener(switchListener)
        binding!!.gdprAdsSwitch.setOnCheckedChangeListener(switchListener)
        binding!!.gdprFunctioningSwitch.setOnCheckedChangeListener(switchListener)
    }

    private fun onSwitchToggled(button: CompoundButton, isChecked: Boolean) {
        button.text =
            getString(if (isChecked) R.string.gdpr_authorized_text else R.string.gdpr_rejected_text)
    }

    /**
     * The format string takes the colour and app name three times. The result's copy of the
     * placeholder text is then replaced by the presenter's analytics API list. The switch defaults
     * to off when no preference is stored.
     */
    fun setupAnalyticsSection() {
        binding!!.gdprAnalyticsDescription.setHTMLText(
            getString(
                R.string.gdpr_analytics_description,
                mainColor,
                appName,
                mainColor,
                appName,
                mainColor,
                appName
            ).replace(otherAPis, presenter.analyticsAPI)
        )
        binding!!.gdprAnalyticsSwitch.isChecked =
            preferencesManager.getSync(PreferencesManager.KEY.ANALYTICS_ENABLED, default = false)
    }

    /**
     * With no crash-report APIs, the whole group is hidden and its switch keeps its layout state.
     */
    fun setupCrashSection() {
        if (presenter.crashReportsAPI.isEmpty()) {
            binding!!.gdprCrashGroup.visibility = View.GONE
            return
        } else {
            binding!!.gdprCrashGroup.visibility = View.VISIBLE
        }
        binding!!.gdprCrashDescription.setHTMLText(
            getString(R.string.gdpr_crash_description, mainColor, appName).replace(
                otherAPis,
                presenter.crashReportsAPI
            )
        )
        binding!!.gdprCrashSwitch.isChecked =
            preferencesManager.getSync(PreferencesManager.KEY.CRASH_REPORT_ENABLED, default = false)
    }

    /**
     * The exempt-cookie views stay as the layout defines them unless the presenter has exempted
     * APIs.
     */
    fun setupExemptCookies() {
        if (presenter.exemptedAPI.isEmpty()) {
            return
        }

        binding!!.gdprExemptCookie.visible()
        binding!!.gdprExemptLearnMore.visible()

        binding!!.gdprExemptLearnMore.setOnClickListener {
            onExemptLearnMoreClicked()
        }

        binding!!.gdprExemptCookie.text = getString(R.string.exempt_cookie_header)
        // Makes links inside the header text respond to taps.
        binding!!.gdprExemptCookie.movementMethod = LinkMovementMethod.getInstance()
    }

    fun setupFunctioningSection() {
        binding!!.gdprFunctioningDescription.setHTMLText(
            getString(R.string.gdpr_functioning_description, mainColor, appName).replace(
                otherAPis,
                presenter.functioningAPI
            )
        )
    }

    /**
     * Unlike the crash section, there is no branch that makes the group visible again when APIs
     * exist.
     */
    fun setupAdsSection() {
        if (presenter.adsAPI.isEmpty()) {
            binding!!.gdprAdsGroup.visibility = View.GONE
            return
        }
        binding!!.gdprAdsDescription.setHTMLText(
            getString(
                R.string.gdpr_ads_description,
                mainColor,
                appName,
                mainColor,
                appName,
                mainColor,
                appName,
                mainColor,
                appName
            ).replace(otherAPis, presenter.adsAPI)
        )
        binding!!.gdprAdsSwitch.isChecked =
            preferencesManager.getSync(PreferencesManager.KEY.ADS_ENABLED, default = false)
    }

    override fun getTitle(ctx: Context): String =
        ctx.getString(R.string.home_menu_consent)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The base view is discarded; the binding's root becomes the fragment's view.
        super.onCreateView(inflater, container, savedInstanceState)
        binding = FragmentSettingGdprBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    @SuppressLint("ResourceType")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        appName = rootActivity.appConfiguration.kioskTitle(requireContext())
        otherAPis = getString(R.string.gdpr_other_apis)
        // The colour resource is read as a string, for example "#FF1A2B3C".
        mainColor = getString(R.color.theme_main_tint_color)
        // "#AARRGGBB" -> "#RRGGBB"
        if (mainColor.length > 8) {
            // For "#FF1A2B3C", substring(3, 9) gives "1A2B3C", so mainColor becomes "#1A2B3C".
            // Shorter values are used unchanged.
            mainColor = "#" + mainColor.substring(3, 9)
        }

        val dependencies = (requireContext().applicationContext as KSApplication).dependencies
        preferencesManager = dependencies.preferencesManager

        // This must run before the setup methods, because they read the presenter's API strings.
        presenter.fillOtherApisText(rootActivity)

        binding!!.gdprAdsDescription.setHTMLText(
            getString(R.string.gdpr_header, mainColor, appName, mainColor, appName)
        )

        // Switch listeners are attached first so that the section setups trigger relabelling.
        // Button listeners come last.
        setSwitchListeners()
        setupAnalyticsSection()
        setupAdsSection()
        setupFunctioningSection()
        setupCrashSection()
        setupExemptCookies()
        setButtonListeners()
    }
}
