/*
 * Debug menu built in code: a vertical column with one button per ENTRIES pair, whose click
 * navigates to that pair's route through the fragment's NavController.
 */
package com.evdarix.mlks.module.debug.menu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

/**
 * The debug menu: one button per debug screen, opened by its route.
 */
class DebugMenuFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            for ((title, route) in ENTRIES) {
                addView(Button(context).apply {
                    text = title
                    setOnClickListener { findNavController().navigate(route) }
                })
            }
        }

    companion object {
        /**
         * Each pair is a button label and a route string; navigate(route) needs a destination with
         * that exact route in the navigation graph, else it throws.
         */
        val ENTRIES = listOf(
            "Settings" to "SettingsFragment",
            "Database" to "DataBaseViewerFragment",
            "Info" to "InfoFragment"
        )
    }
}
