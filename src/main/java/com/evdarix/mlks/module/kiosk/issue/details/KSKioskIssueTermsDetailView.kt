/*
 * Adds one button per displayable term, built once at construction. If KSTerm returns an empty
 * list, the view has no children.
 */
package com.evdarix.mlks.module.kiosk.issue.details

import android.annotation.SuppressLint
import android.widget.LinearLayout
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCTerm
import com.evdarix.mlks.core.KSRootActivity
import com.evdarix.mlks.core.ui.form.KSButtonDefault
import com.evdarix.mlks.core.utilities.model.KSTerm

/** The terms that would give the issue: one button each (name and price), which buys it. */
@SuppressLint("ViewConstructor")
class KSKioskIssueTermsDetailView(activity: KSRootActivity, issue: KCIssue) : LinearLayout(activity) {
    init {
        orientation = VERTICAL
        for (term in KSTerm.getDisplayableTermsForIssue(issue)) {
            addView(KSButtonDefault(activity).apply {
                // listOfNotNull drops a missing name or price. For example, "Annual" and "€49"
                // give "Annual - €49", and a term with no product shows only its name.
                text = listOfNotNull(term.name, KCTerm.getProduct(term)?.priceString).joinToString(" - ")
                setOnClickListener { KCTerm.purchase(activity.kcContext, term) }
            })
        }
    }
}
