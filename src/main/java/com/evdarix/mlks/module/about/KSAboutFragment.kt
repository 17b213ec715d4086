/*
 * Builds the About screen in code rather than from a layout: a vertical column with the configured
 * logo, the configured text and, only when the configuration names a support receiver, a button
 * that opens a mail composer to it, all wrapped in a ScrollView. Every value comes from
 * mConfiguration, which KSFragment.onAttach sets only when the host is a KSRootActivity; otherwise
 * reading it here throws.
 */
package com.evdarix.mlks.module.about

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.evdarix.mlks.R
import com.evdarix.mlks.core.ui.form.KSButtonPrimary
import com.evdarix.mlks.module.base.KSFragment

/**
 * The About screen of the configuration: the app's logo on its background, the text, and a button
 * that mails the support receiver.
 */
class KSAboutFragment : KSFragment() {

    override fun getTitle(ctx: Context): String = ctx.getString(R.string.home_menu_about)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val padding = mConfiguration.themeDefaultPadding(context)
        val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        content.addView(ImageView(context).apply {
            setImageResource(mConfiguration.appLogoImage())
            setBackgroundColor(mConfiguration.aboutLogoBackgroundColor(context))
            setPadding(padding, padding, padding, padding)
        })
        content.addView(TextView(context).apply {
            text = mConfiguration.aboutText(context)
            setPadding(padding, padding, padding, padding)
        })
        // A null receiver skips the button entirely. ACTION_SENDTO with a mailto: URI offers only
        // apps that handle mail.
        mConfiguration.aboutContactSupportReceiver()?.let { receiver ->
            content.addView(KSButtonPrimary(rootActivity).apply {
                setText(R.string.ks_login_support_mail_button)
                setOnClickListener { startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$receiver"))) }
            })
        }
        // ScrollView takes a single child, hence the column.
        return ScrollView(context).apply { addView(content) }
    }
}
