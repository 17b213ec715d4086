/*
 * Debug screen that shows, in one plain TextView, the package name and version name, the Android
 * release and API level, the device maker and model, and the mid of the main authenticated member.
 */
package com.evdarix.mlks.module.debug.info

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.evdarix.lib.mlkc.model.KCMember

/**
 * The app's version, the device and the signed-in member.
 */
class InfoFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // Flags 0 asks for the basic package info only, which is enough for versionName.
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // With no authenticated member, the member line shows "-" instead.
        val member = KCMember.getMainAuthenticatedMember()
        return TextView(context).apply {
            text = listOf(
                "Application: ${context.packageName} ${packageInfo.versionName}",
                "Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
                "Device: ${Build.MANUFACTURER} ${Build.MODEL}",
                "Member: ${member?.mid ?: "-"}"
            ).joinToString("\n")
        }
    }
}
