/*
 * Maintains the hasRight flag on stored issues from rights records. saveResponseToDB replaces the
 * stored rights with those received and then calls compileRights. compileRights clears non-catalog
 * rights in scope, then sets hasRight again on catalog issues matching any stored right.
 * saveCompiledResponseToDB instead writes titles, versions and issues, marking every listed issue
 * as granted. Each public method opens its own Realm instance and transaction and closes it before
 * returning.
 */
package com.evdarix.dependencyinjection.manager

import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCRight
import com.evdarix.lib.mlkc.model.KCVersion
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.general.KCDate
import com.evdarix.lib.mlkc.utilities.general.KCPrefetchUtils
import com.evdarix.lib.mlkc.utilities.general.KCRealm
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.networking.v4.model.dto.rights.RightsV4Response
import com.evdarix.networking.v4.model.dto.title.TitleV4Response
import io.realm.kotlin.where
import java.util.Date

object KCRightManager {

    private val TAG = KCRightManager::class.java.simpleName

    /**
     * The parameters narrow the work to one version or one issue, and with both null all issues
     * are processed. If both are given, clearing uses only the version filter while matching
     * applies both.
     */
    fun compileRights(mVersionObjectId: String? = null, mIssueMid: String? = null) {
        val start = Date().time
        val realm = Utils.getRealmInstance()

        realm.beginTransaction()

        // Remove right from issues
        val whereDeletedIssuesQuery = when {
            mVersionObjectId != null -> realm.where<KCIssue>()
                .equalTo(KCIssue::parentVersion.name + "." + KCVersion::objectId.name, mVersionObjectId)
                .equalTo(KCIssue::hasRight.name, true)
                .equalTo(KCIssue::hasRightFromCatalog.name, false)

            mIssueMid != null -> realm.where<KCIssue>()
                .equalTo(KCIssue::mid.name, mIssueMid)
                .equalTo(KCIssue::hasRight.name, true)
                .equalTo(KCIssue::hasRightFromCatalog.name, false)

            else -> realm.where<KCIssue>()
                .equalTo(KCIssue::hasRight.name, true)
                .equalTo(KCIssue::hasRightFromCatalog.name, false)
        }
        // Issues whose right came from the catalog are left alone, so only non-catalog rights are
        // reset before matching.
        val deletedIssues = whereDeletedIssuesQuery.findAll()
        deletedIssues.forEach {
            it.hasRight = false
            KCIssue.computeStatus(it)
        }


        // Compile rights
        val rights = realm.where<KCRight>().findAll()

        // With no stored rights, the reset above is still committed, so the cleared flags stay
        // cleared.
        if (rights.isNotEmpty()) {

            var query = realm.where<KCIssue>().equalTo(KCIssue::inCatalog.name, true)

            if (mVersionObjectId != null) {
                query = query.equalTo(
                    KCIssue::parentVersion.name + "." + KCVersion::objectId.name, mVersionObjectId
                )
            }
            if (mIssueMid != null) {
                query = query.equalTo(KCIssue::mid.name, mIssueMid)
            }
            // Builds (right1) OR (right2) OR ... inside an outer group so the OR stays under the
            // inCatalog and scope conditions. With three rights, or() follows indexes 0 and 1
            // only.
            query.beginGroup()

            // Apply and group the right (OR)
            rights.forEachIndexed { index, right ->
                query.beginGroup()
                query = KCRight.applyFiltersOnIssueQuery(right, query)
                query.endGroup()

                if (index != rights.size - 1) {
                    query.or()
                }
            }

            query.endGroup()

            val issuesWithRights = query.findAll()

            issuesWithRights.forEach {
                it.hasRight = true
                KCIssue.computeStatus(it)

                // Add-ins of a matched issue have their status recomputed, but their hasRight is
                // not set here.
                KCIssue.getAddIns(it).forEach { KCIssue.computeStatus(it) }
            }

            val finish = Date().time
            // Milliseconds to seconds: 2500 ms gives 2.5.
            val duration: Double = (finish - start) * 0.001
            Log.d(
                TAG,
                "Finish compiling rights. Set has_right on ${issuesWithRights?.size} issues in ${duration}s"
            )

        } else {
            Log.d(TAG, "No right to compile.")
        }

        realm.commitTransaction()
        realm.close()
    }

    fun saveCompiledResponseToDB(titles: List<TitleV4Response>) {
        val realm = Utils.getRealmInstance()
        realm.beginTransaction()

        for (title in titles) {
            val dbTitle = KcTitleManager.createOrUpdateRealmTitle(realm, title, null)

            title.versions?.forEach { version ->

                val dbVersion =
                    KcVersionManager.createOrUpdateRealmVersion(realm, version, null, dbTitle)
                // Runs before this version's listed issues are flagged with hasRight below.
                KcIssueManager.removeRightFromIssues(realm, dbVersion)

                version.issues?.forEach { issue ->

                    val dbIssue = KcIssueManager.getOrCreateRealmIssue(realm, issue.mid)
                    KcIssueManager.updateRealmIssue(
                        dbIssue,
                        issue,
                        null,
                        dbVersion
                    )
                    // Every issue present in the response is treated as granted.
                    dbIssue.hasRight = true

                    KcIssueManager.updateReleasesForIssue(realm, dbIssue, issue)
                    KcIssueManager.updateAddInsForIssue(realm, dbIssue, issue)

                    // Status is computed last, after releases and add-ins are updated.
                    KCIssue.computeStatus(dbIssue)
                }
            }
        }

        realm.commitTransaction()
        realm.close()
    }

    fun saveResponseToDB(rightsResponse: List<RightsV4Response>) {
        val realm = Utils.getRealmInstance()
        realm.beginTransaction()

        // Get all rights
        val allRights = KCPrefetchUtils.getAllRightsByMid(realm)

        // Records the mids received so that stored rights absent from the response can be deleted
        // afterwards.
        val checkedMids = HashSet<String>()
        // Update or create the new ones
        for (right in rightsResponse) {
            val mId = right.mid
            var dbRight = allRights[mId]

            // A mid missing from the prefetched map is looked up in Realm before a new record is
            // created.
            if (dbRight == null) {
                // Search the db
                dbRight = realm.where<KCRight>().equalTo(KCRight::mid.name, mId).findFirst() ?:
                    KCRealm.createWithObjectId(realm, KCRight::class.java).apply {
                        this.mid = mId
                    }
            }
            checkedMids.add(dbRight.mid)

            dbRight.titleMid = right.titleMid
            dbRight.versionMid = right.versionMid

            dbRight.issueMid = right.issueMid
            dbRight.issueDate = KCDate.asDate(right.issueDate)
            dbRight.issueDateStart = KCDate.asDate(right.issueDateStart)
            dbRight.issueDateEnd = KCDate.asDate(right.issueDateEnd)
            // Non-numeric numbers become null instead of failing; "12a" gives null.
            dbRight.issueNumber = right.issueNumber?.toIntOrNull()
            dbRight.issueNumberStart = right.issueNumberStart?.toIntOrNull()
            dbRight.issueNumberEnd = right.issueNumberEnd?.toIntOrNull()

            dbRight.termMid = right.termMid
            dbRight.accountMid = right.accountMid
        }

        // Remove rights not received from the webservice anymore
        allRights.values.forEach { dbRight ->
            if (!checkedMids.contains(dbRight.mid)) {
                // Only records from the prefetched map are candidates for deletion.
                KCRealm.deleteObject(realm, dbRight)
            }
        }

        realm.commitTransaction()
        realm.close()

        // Called after the commit so that compileRights, which opens its own transaction, sees the
        // new rights.
        compileRights()
    }

}
