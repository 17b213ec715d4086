package com.evdarix.mlks.utils

import android.content.Context
import android.content.res.Configuration
import android.view.View
import android.widget.TextView
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCIssueRelease
import com.evdarix.mlks.R
import com.evdarix.mlks.config.KSConfiguration
import com.evdarix.mlks.core.KSRootActivity
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Screen and network helpers of the kiosk UI.
 */
object Utils {

    @JvmStatic
    fun isConnected(context: Context?): Boolean =
        context != null && com.evdarix.lib.mlkc.utilities.Utils.isConnected(context)

    /**
     * Tablets: a large or extra-large screen layout.
     */
    @JvmStatic
    fun isLargeScreen(context: Context?): Boolean {
        val layout = context?.resources?.configuration?.screenLayout ?: return false
        return (layout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    /**
     * Opens the member's account screen (sign-in when no one is signed in).
     */
    @JvmStatic
    fun displayAccountModule(rootActivity: KSRootActivity, isOnBottomMenu: Boolean) {
        rootActivity.goToLogin(isOnBottomMenu)
    }

    /**
     * The issue's action: read a release that is ready, else download an owned or free one,
     * else buy it.
     */
    @JvmStatic
    fun updateActionButtonText(configuration: KSConfiguration, kcContext: KCContext, issue: KCIssue, button: TextView) {
        val release = KCIssue.getIssueReleaseToOpenOrInstall(kcContext, issue, null)
        val text = when {
            release != null && KCIssueRelease.getStatus(release) == KCIssueRelease.Status.AVAILABLE -> R.string.ks_kiosk_issue_action_read
            release != null -> R.string.ks_kiosk_issue_action_install
            KCIssue.getStatus(issue) == KCIssue.Status.PURCHASABLE -> R.string.ks_kiosk_issue_action_buy
            KCIssue.getStatus(issue) == KCIssue.Status.PURCHASING -> R.string.ks_kiosk_issue_action_purchasing
            else -> R.string.ks_kiosk_issue_action_download
        }
        // For sale: with the store's price.
        val price = KCIssue.getProduct(issue)?.priceString
        if (text == R.string.ks_kiosk_issue_action_buy && price != null) {
            button.text = button.context.getString(R.string.ks_kiosk_issue_action_buy_price, price)
        } else {
            button.setText(text)
        }
    }

    /**
     * The action is hidden when there is nothing to ask for: the issue is neither owned nor for
     * sale.
     */
    @JvmStatic
    fun updateActionButtonVisibility(configuration: KSConfiguration, issue: KCIssue, button: View) {
        button.visibility = if (KCIssue.getStatus(issue) == KCIssue.Status.NONE) View.GONE else View.VISIBLE
    }

    /**
     * The issue's date as the reader shows it: month and year for a title that comes out monthly
     * or less often, the full date through [dateFormat] for a daily or weekly one (or when the
     * title gives no periodicity); null for an issue without a date.
     */
    @JvmStatic
    fun getDateFormatWithPeriodicity(issue: KCIssue, dateFormat: DateFormat): String? {
        val date = issue.date ?: return null
        return when (issue.parentVersion?.parentTitle?.periodicity?.lowercase(Locale.ROOT)) {
            null, "daily", "weekly" -> dateFormat.format(date)
            else -> SimpleDateFormat("LLLL yyyy", Locale.getDefault()).format(date)
        }
    }
}
