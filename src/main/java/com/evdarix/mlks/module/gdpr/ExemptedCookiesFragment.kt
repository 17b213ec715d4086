/*
 * Lets the user switch exempted cookies on or off and save that choice through the presenter.
 * onViewCreated loads the title, color and preferences manager before wiring the switch,
 * description and save button, which all read them. Taps change only the switch label; the value
 * is stored only when save is pressed, and the screen then goes back.
 */
package com.evdarix.mlks.module.gdpr

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import com.evdarix.components.utils.setHTMLText
import com.evdarix.lib.mlkc.dependencies.managers.PreferencesManager
import com.evdarix.mlks.R
import com.evdarix.mlks.core.KSApplication
import com.evdarix.mlks.databinding.FragmentSettingCookiesExemptBinding
import com.evdarix.mlks.module.base.KSFragment

class ExemptedCookiesFragment : KSFragment() {

    /**
     * Set in onViewCreated before setupSwitch, which reads it.
     */
    lateinit var preferencesManager: PreferencesManager

    var presenter = GdprSettingPresenter()

    lateinit var appName: String
    lateinit var otherApis: String
    lateinit var mainColor: String

    /**
     * Non-null only between onCreateView and onDestroyView; the setup methods and the save click
     * rely on that with !!.
     */
    var binding: FragmentSettingCookiesExemptBinding? = null

    override fun getTitle(ctx: Context): String {
        return ctx.getString(R.string.exempt_cookie_toolbar)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        binding = FragmentSettingCookiesExemptBinding.inflate(inflater, container, false)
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
        otherApis = getString(R.string.gdpr_other_apis)
        mainColor = getString(R.color.theme_main_tint_color)

        // Drop the alpha channel of an #AARRGGBB color
        if (mainColor.length > 8) {
            // For example #FF1A2B3C has nine characters, so indices 3 to 8 give #1A2B3C; a
            // six-digit #1A2B3C is kept as is.
            mainColor = "#" + mainColor.substring(3, 9)
        }

        preferencesManager = (requireContext().applicationContext as KSApplication).dependencies.preferencesManager
        setupSwitch()
        // A screen rebuilt after recreation has a new presenter, which is filled here too.
        presenter.fillOtherApisText(rootActivity)
        setupDescription()
        setupSaveButton()
    }

    fun setupSwitch() {
        binding!!.cookiesExemptFunctioningSwitch.apply {
            // An unset preference counts as enabled.
            isChecked = preferencesManager.getSync(PreferencesManager.KEY.EXEMPTED_COOKIES_ENABLED, true)
            updateSwitchText(this, isChecked)
        }

        // Toggling only relabels the switch; nothing is stored until save.
        binding!!.cookiesExemptFunctioningSwitch.setOnCheckedChangeListener { switch, checked ->
            updateSwitchText(switch, checked)
        }
    }

    fun setupSaveButton() {
        binding!!.saveButton.setOnClickListener {
            onSaveClicked(it)
        }
    }

    private fun onSaveClicked(view: View) {
        // Saves first, then leaves the screen, so the choice is stored before the back navigation.
        presenter.saveExemptedSettings(
            rootActivity,
            preferencesManager,
            binding!!.cookiesExemptFunctioningSwitch.isChecked
        )
        rootActivity.onBackPressed()
    }

    fun setupDescription() {
        // The format string takes the color and app name twice each in that order; every
        // occurrence of the other-APIs text is then replaced with the presenter's exemptedAPI,
        // which is read after fillOtherApisText has run in onViewCreated.
        binding!!.cookiesExemptFunctioningDescription.setHTMLText(
            getString(
                R.string.exempt_cookie_description,
                mainColor,
                appName,
                mainColor,
                appName
            ).replace(otherApis, presenter.exemptedAPI)
        )
    }

    private fun updateSwitchText(switch: CompoundButton, checked: Boolean) {
        switch.text = getString(if (checked) R.string.gdpr_authorized_text else R.string.gdpr_rejected_text)
    }

    companion object {
        /**
         * The consent screen hands over its presenter.
         */
        fun newInstance(presenter: GdprSettingPresenter) = ExemptedCookiesFragment().apply {
            this.presenter = presenter
        }
    }
}
