/*
 * Debug screen listing every PreferencesManager key as a switch labelled with its key string,
 * showing the stored boolean and saving each flip at once.
 */
package com.evdarix.mlks.module.debug.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import com.evdarix.lib.mlkc.dependencies.managers.PreferencesManager
import com.evdarix.mlks.core.KSApplication

/**
 * Every stored preference of the app as a switch, written as soon as it is flipped.
 */
class SettingsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The application object must be a KSApplication; the cast throws otherwise.
        val preferences = (requireContext().applicationContext as KSApplication).dependencies.preferencesManager
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            for (key in PreferencesManager.KEY.values()) {
                addView(SwitchCompat(context).apply {
                    text = key.key
                    // A key with no stored value reads as false. The listener is set after this
                    // line, so setting the initial state does not write the preference back.
                    isChecked = preferences.getSync(key, false)
                    setOnCheckedChangeListener { _, checked -> preferences.set(key, checked) }
                })
            }
        }
    }
}
