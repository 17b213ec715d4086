/*
 * The preview is looked up once, at construction. The view stays without children when previews
 * are disabled in the configuration or KCIssue.getPreview returns null. The default horizontal
 * orientation makes no difference for a single button.
 */
package com.evdarix.mlks.module.kiosk.issue.details

import android.annotation.SuppressLint
import android.widget.LinearLayout
import com.evdarix.lib.mlkc.context.RequestContext
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.mlks.R
import com.evdarix.mlks.core.KSRootActivity
import com.evdarix.mlks.core.ui.form.KSButtonDefault
import com.evdarix.mlks.utils.KSActionsUtils

/** The issue's free preview, when the kiosk offers previews and the issue has one: a button that opens it. */
@SuppressLint("ViewConstructor")
class KSKioskIssuePreviewAndSummaryView(activity: KSRootActivity, issue: KCIssue) : LinearLayout(activity) {
    init {
        // getPreview is not called at all when previews are disabled.
        val preview = if (activity.appConfiguration.kioskEnablePreview()) KCIssue.getPreview(issue) else null
        if (preview != null) {
            addView(KSButtonDefault(activity).apply {
                setText(R.string.ks_kiosk_issue_preview)
                setOnClickListener { KSActionsUtils.requestIssueContent(activity, preview, RequestContext.none(), null) }
            })
        }
    }
}
