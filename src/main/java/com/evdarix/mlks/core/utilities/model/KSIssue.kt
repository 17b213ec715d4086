package com.evdarix.mlks.core.utilities.model

import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.utilities.Utils
import io.realm.Sort

/**
 * Issue look-ups of the kiosk screens.
 */
object KSIssue {

    /**
     * The most recent issue in the library (downloaded), or null when the library is empty.
     */
    @JvmStatic
    fun getLastIssue(kcContext: KCContext): KCIssue? =
        Utils.getRealmInstance().where(KCIssue::class.java)
            .equalTo("inLibrary", true)
            .sort("date", Sort.DESCENDING)
            .findFirst()
}
