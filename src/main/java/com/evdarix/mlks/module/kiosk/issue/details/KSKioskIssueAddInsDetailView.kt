/*
 * Builds its children once, in the constructor, from the list it is given. It does not watch that
 * list afterwards, so a changed set of add-ins needs a new view. An empty list leaves only the
 * heading.
 */
package com.evdarix.mlks.module.kiosk.issue.details

import android.annotation.SuppressLint
import android.widget.LinearLayout
import android.widget.TextView
import com.evdarix.lib.mlkc.context.RequestContext
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.mlks.R
import com.evdarix.mlks.core.KSRootActivity
import com.evdarix.mlks.core.ui.form.KSButtonDefault
import com.evdarix.mlks.utils.KSActionsUtils

/** The issue's add-ins under a heading: one button each, which asks for its content. */
@SuppressLint("ViewConstructor")
class KSKioskIssueAddInsDetailView(activity: KSRootActivity, addIns: List<KCIssue>) : LinearLayout(activity) {
    init {
        orientation = VERTICAL
        addView(TextView(activity).apply {
            setText(R.string.ks_kiosk_issue_add_ins_title)
            setTextColor(activity.appConfiguration.themeMainTextColor())
        })
        for (addIn in addIns) {
            addView(KSButtonDefault(activity).apply {
                text = addIn.name
                // Each button captures its own add-in and passes null as the last argument. The
                // library grid passes a cover image view in that position.
                setOnClickListener { KSActionsUtils.requestIssueContent(activity, addIn, RequestContext.none(), null) }
            })
        }
    }
}
