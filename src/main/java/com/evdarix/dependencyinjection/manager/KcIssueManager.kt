/*
 * Copies issue data from IssueV4Response objects into a Realm database and reads issues back out
 * of it. The two save functions open their own Realm instance and do all their writes in one
 * transaction, then commit and close it. The update helpers take the caller's Realm and write to
 * it directly, so they must run inside an open write transaction. saveIssuesForVersion updates
 * each returned issue's fields, releases, preview and add-ins, computes its status, and then marks
 * leftover local issues as out of catalog unless the end-date rule or the partial-response rule
 * keeps them. The read functions return the newest issue of a version, or the copy of an add-in
 * whose default release has the highest status.
 */
package com.evdarix.dependencyinjection.manager

import android.content.SharedPreferences
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCIssueRelease
import com.evdarix.lib.mlkc.model.KCTitle
import com.evdarix.lib.mlkc.model.KCVersion
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.general.KCDate
import com.evdarix.lib.mlkc.utilities.general.KCRealm
import com.evdarix.networking.v4.model.dto.issue.IssueV4Response
import io.realm.Realm
import io.realm.Sort
import java.util.Date

/**
 * Holds no fields, so state is shared only through the Realm database that each function opens or
 * receives.
 */
object KcIssueManager {

    // ---- Manage issues objects -------------------------------------------------------------------

    fun saveResponseToDB(data: IssueV4Response): Set<String> {
        // This instance is closed at the end of the function, after the commit.
        val realm = Utils.getRealmInstance()
        realm.beginTransaction()

        // The lookup is by mid only, with no filter on parent version, preview or add-in, so the
        // first issue with that mid is reused.
        val realmIssue = getOrCreateRealmIssue(realm = realm, issueMid = data.mid)
        realmIssue.mid = data.mid
        realmIssue.year = data.year
        realmIssue.month = data.month
        realmIssue.day = data.day
        realmIssue.date = KCDate.asDate(data.date)
        // Takes the first product ID, or an empty string when the list is null or empty; for
        // example ["a","b"] gives "a".
        val productId = data.productIds?.takeIf { it.isNotEmpty() }?.get(index = 0) ?: ""
        realmIssue.productIdentifier = productId
        realmIssue.inCatalog = true

        val version = data.version
        if (version != null) {
            // The version is only linked when a KCVersion with that mid already exists locally; no
            // version is created here.
            val realmVersion = realm.where(KCVersion::class.java)
                .equalTo("mid", version.mid)
                .findFirst()

            if (realmVersion != null) {
                realmIssue.parentVersion = realmVersion
            }
        }

        // Only the release with format "x-ml-pdf" is stored, and every other release in the
        // response is ignored.
        val bestRelease = data.releases?.firstOrNull { it.format == "x-ml-pdf" }
        if (bestRelease != null) {
            // The release is looked up by its format string, so an issue holds at most one release
            // matched to this format.
            val bestReleaseMid = bestRelease.format
            var realmRelease: KCIssueRelease? = null
            if (bestReleaseMid != null) {
                realmRelease = KCIssue.getReleaseWithFormat(realmIssue, bestReleaseMid)
            }
            if (realmRelease == null) {
                realmRelease = KCRealm.createWithObjectId(realm, KCIssueRelease::class.java)
                realmRelease.format = bestReleaseMid
                realm.insert(realmRelease)
            }

            realmRelease.parentIssue = realmIssue
            realmRelease.size = bestRelease.size
        }

        // Status is computed after the version and release links are set, so it can take them into
        // account.
        KCIssue.computeStatus(realmIssue)

        realm.commitTransaction()
        realm.close()

        return if (productId.isNotEmpty()) setOf(productId) else emptySet()
    }

    fun saveIssuesForVersion(
        versionObjectId: String,
        data: List<IssueV4Response>,
        mEndDate: Date?,
        kcContext: KCContext,
    ): HashSet<String> {
        val realm = Utils.getRealmInstance()
        // Despite the name, this set collects the product IDs of issues whose isFree is false.
        val isFreeProductIdsSet = HashSet<String>()

        val issuesByVersionFromRemoteCatalog = kcContext.settings.issuesByVersionFromRemoteCatalog

        realm.beginTransaction()

        // If the version is missing, the transaction is cancelled and an empty set is returned, so
        // nothing is written.
        val realmVersion = realm.where(KCVersion::class.java)
            .equalTo("objectId", versionObjectId)
            .findFirst() ?: run {
                realm.cancelTransaction()
                realm.close()
                return HashSet()
            }

        // Only regular issues of this version are candidates for removal; previews and add-ins are
        // excluded.
        val realmIssues = realm.where(KCIssue::class.java)
            .equalTo("parentVersion.objectId", realmVersion.objectId)
            .equalTo("isAddIn", false)
            .equalTo("isPreview", false)
            .findAll()

        // Maps each local issue by mid. Matched entries are removed in the loop, so after it only
        // local issues absent from the response remain.
        val mapChecker = mutableMapOf<String?, KCIssue>().apply {
            realmIssues.forEach { realmIssue -> this[realmIssue.mid] = realmIssue }
        }

        var latestIssueDate: Date? = null
        // The release position runs on across all issues. For example, if issue A has two releases
        // they get 0 and 1, and issue B's first release gets 2.
        var releasePosition = 0
        var responseContainsAllIssuesFromVersion = false

        // Create/update each returned issue and update its local checker
        for (issueData in data) {
            val issueInMap = mapChecker[issueData.mid]
                ?.also { mapChecker.remove(issueData.mid) }
                ?: getOrCreateRealmIssue(realm = realm, issueMid = issueData.mid, parentVersionObjectId = versionObjectId)

            // A null issue position leaves the stored position unchanged. Previews and add-ins
            // below also get null positions, so their positions are not touched.
            updateRealmIssue(issue = issueInMap, issueResponse = issueData, issuePosition = null, parentVersion = realmVersion)
            // Update releases, keeping track of the release position
            releasePosition = updateReleasesForIssue(realm = realm, issue = issueInMap, issueData = issueData, releasePosition = releasePosition) ?: 0
            // Update preview
            updatePreviewForIssue(realm = realm, issue = issueInMap, issueData = issueData, issuePosition = null, releasePosition = null)
            // Update add-ins
            updateAddInsForIssue(realm = realm, issue = issueInMap, issueData = issueData, issuePosition = null, releasePosition = null)
            // If it's a paid product, add its ID to the function's response
            issueData.productIds?.getOrNull(0)
                ?.let { productId ->
                    if (issueInMap.isFree == false) {
                        // An isFree value of null does not count as paid here; only an explicit
                        // false adds the ID.
                        isFreeProductIdsSet.add(productId)
                    }
                }
            // Update issue's status
            KCIssue.computeStatus(issueInMap)
            // Save latest issue date for deletion
            issueInMap.date
                ?.let { issueDate ->
                    latestIssueDate = latestIssueDate
                        ?.let { latest -> if (latest.time < issueDate.time) issueDate else latest }
                        ?: issueDate
                }
            // The response holds all issues of the version when it has fewer than the remote catalog limit
            responseContainsAllIssuesFromVersion = if (data.isNotEmpty()) data.size < issuesByVersionFromRemoteCatalog else false
        }

        // Example with a limit of 50: a response of 20 issues counts as complete, so each leftover
        // not dated after mEndDate is marked out of catalog. A response of 50 counts as partial,
        // so leftovers older than the newest returned date are kept. Leftovers with a null date
        // are always marked.
        mapChecker.takeIf { it.isNotEmpty() }?.forEach { (_, issue) ->
                val issueDate = issue.date
                // Case 1 : End Date defined : Do not remove issues after this one
                val containsFutureFromOffset = mEndDate != null
                        && issueDate != null
                        && (issueDate.time > mEndDate.time)
                // Leftovers dated after mEndDate keep their current catalog flag.
                if (containsFutureFromOffset) {
                    return@forEach
                }

                // Case 2 : Partial response : do not remove issues older than the latest returned issue
                val containsFutureFromClearLimit = !responseContainsAllIssuesFromVersion
                        && issueDate != null
                        && latestIssueDate != null
                        && (issueDate.time < latestIssueDate!!.time)
                // Only applies to a partial response; with a complete response, older leftovers
                // fall through and are marked.
                if (containsFutureFromClearLimit) {
                    return@forEach
                }

                // Case 3 : delete issue from old response and not in offset/remote clear
                issue.inCatalog = false
        }

        // All issues, releases, previews and add-ins from this response are committed together.
        realm.commitTransaction()
        realm.close()

        return isFreeProductIdsSet
    }

    /**
     * Marks the issue as in catalog, and sets its position only when one is given.
     */
    fun updateRealmIssue(
        issue: KCIssue,
        issueResponse: IssueV4Response,
        issuePosition: Int?,
        parentVersion: KCVersion,
    ) {
        issue.parentVersion = parentVersion
        if (issuePosition != null) {
            issue.position = issuePosition
        }
        issue.inCatalog = true

        // Update this issue :
        issue.name = issueResponse.name

        val paramDate = KCDate.asDate(issueResponse.date)
        issue.date = paramDate

        // Year, month and day come from the response fields when all three are present, otherwise
        // they are derived from the parsed date, and otherwise they are cleared.
        if (issueResponse.year != null && issueResponse.month != null && issueResponse.day != null) {
            issue.year = issueResponse.year
            issue.month = issueResponse.month
            issue.day = issueResponse.day
        }
        // If just one param is null, a least one param is missing. It shouldn't happen except weird bug : Get YMD with KCDate
        else if (paramDate != null) {
            // The returned array is read as index 0 = year, 1 = month, 2 = day.
            val ymd = KCDate.getYearMonthDay(paramDate)
            issue.year = ymd[0]
            issue.month = ymd[1]
            issue.day = ymd[2]
        }
        // Could happen if response isn't correct. Null it if not corresponding : if it has not been updated
        else {
            issue.year = null
            issue.month = null
            issue.day = null
        }

        // A missing number is stored as null.
        issue.number = issueResponse.number?.toInt()

        // A missing isFree in the response is stored as false, and a missing hasRight is likewise
        // stored as false.
        issue.isFree = issueResponse.isFree == true
        issue.hasRightFromCatalog = issueResponse.hasRight == true
        // hasRight is only raised here, never lowered; removeRightFromIssues lowers it for issues
        // whose catalog right is false.
        if (issue.hasRightFromCatalog == true) {
            issue.hasRight = true
        }

        // The stored product identifier is kept when the response has no product IDs.
        if (!issueResponse.productIds.isNullOrEmpty()) {
            issue.productIdentifier = issueResponse.productIds!![0]
        }
    }


    /**
     * Returns the position after the last one assigned, or null when no starting position was
     * given.
     */
    fun updateReleasesForIssue(realm: Realm, issue: KCIssue, issueData: IssueV4Response, releasePosition: Int? = null): Int? {
        val mapCheckerReleases = mutableMapOf<String?, KCIssueRelease>()
        // Maps the issue's existing releases by format; entries left in the map after the loop are
        // the releases the response no longer lists.
        val realmResults = realm.where(KCIssueRelease::class.java)
            .equalTo("parentIssue.objectId", issue.objectId)
            .findAll()
        realmResults.forEach { mapCheckerReleases[it.format] = it }

        var newReleasePosition = releasePosition
        // Update each mid and their size in the local database
        issueData.releases?.let { entityReleases ->
            entityReleases.forEach mid@ { entityRelease ->
                val entityMid = entityRelease.format ?: return@mid

                // Don't store ACN for preview / don't count it like a real release
                if (issue.isPreview && entityMid == "package-451") {
                    return@mid
                }

                // When the map no longer holds this format, for example because it was already
                // used by an earlier entry with the same format, the database is queried. A
                // release is created only if that query finds none.
                val issueRelease = if (mapCheckerReleases[entityMid] != null) {
                    mapCheckerReleases[entityMid]!!.also { mapCheckerReleases.remove(entityMid) }
                }
                else {
                    realm.where(KCIssueRelease::class.java)
                        .equalTo("parentIssue.objectId", issue.objectId)
                        .equalTo("format", entityMid)
                        .findFirst()
                        ?: run {
                            KCRealm.createWithObjectId(realm, KCIssueRelease::class.java).also {
                                it.format = entityMid
                                it.parentIssue = issue
                            }
                        }
                }

                // Set position
                if (newReleasePosition != null) {
                    issueRelease.position = newReleasePosition!!
                    newReleasePosition = newReleasePosition!! + 1
                }

                // Update size of release
                val newReleaseSize = entityRelease.size
                // Previews never store release sizes, and a null size leaves the stored size
                // unchanged.
                if (!issue.isPreview && newReleaseSize != null) {

                    // On archive : sometimes ACN is set in realm because he has a greater size than the old one in shape
                    val isAcnForArchive = entityMid == "package-451"

                    // In case of ACN, check if size is greater.
                    val alreadyHaveNewRelease = isAcnForArchive
                            && issueRelease.size != null
                            && issueRelease.size!! > newReleaseSize

                    // Traced for "package-451": a stored 100 and a new 80 gives 80; a stored 80
                    // and a new 100 keeps 80; a stored null or 0 and a new 100 gives 100. Other
                    // formats always take the new size.
                    if (!alreadyHaveNewRelease) {
                        // here, if ACN, issueRelease.size is not greater than newReleaseSize
                        val skipBecauseNotArchive = isAcnForArchive
                                && 0 < (issueRelease.size ?: 0)

                        if (skipBecauseNotArchive) {
                            return@mid
                        }
                    }

                    // Trigger realm update
                    issueRelease.size = newReleaseSize
                }

            }
        }

        // Releases missing from the response are deleted only when their status is NONE or
        // DOWNLOADABLE; releases with any other status are kept.
        mapCheckerReleases.forEach { (_, release) ->
                when (KCIssueRelease.getStatus(release)) {
                    KCIssueRelease.Status.NONE,
                    KCIssueRelease.Status.DOWNLOADABLE -> KCRealm.deleteObject(realm, release)
                    else -> Unit
                }
        }
        return newReleasePosition
    }

    /**
     * Returns both positions advanced past what was assigned, or unchanged when there is no
     * preview or it has no mid.
     */
    fun updatePreviewForIssue(
        realm: Realm,
        issue: KCIssue,
        issueData: IssueV4Response,
        issuePosition: Int?,
        releasePosition: Int?,
    ): Pair<Int?, Int?> {
        var newIssuePosition = issuePosition
        var newReleasePosition = releasePosition

        issueData.preview?.let { entityPreview ->
            val handledPreviewMidList = mutableListOf<String>()

            // Handles a single preview per issue, found by its parent link and mid, or created
            // with that link.
            entityPreview.mid?.let { entityMid ->
                val issuePreview = realm.where(KCIssue::class.java)
                    .equalTo("previewParentIssue.objectId", issue.objectId)
                    .equalTo("mid", entityMid)
                    .findFirst()
                    ?: run {
                        KCRealm.createWithObjectId(realm, KCIssue::class.java).also {
                            it.mid = entityMid
                            it.previewParentIssue = issue
                        }
                    }

                handledPreviewMidList.add(entityMid)
                issuePreview.inCatalog = true
                issuePreview.isPreview = true

                // Set position
                if (newIssuePosition != null) {
                    issuePreview.position = newIssuePosition!!
                    newIssuePosition = newIssuePosition!! + 1
                }

                // Update preview like his parent :
                issuePreview.name = issue.name
                issuePreview.date = issue.date
                issuePreview.year = issue.year
                issuePreview.month = issue.month
                issuePreview.day = issue.day
                issuePreview.number = issue.number

                // Update all releases of this issue with the same method
                val nullReleaseArray = updateReleasesForIssue(realm, issuePreview, issueData, newReleasePosition)
                newReleasePosition = nullReleaseArray;

                // Update issue status
                KCIssue.computeStatus(issuePreview)
            }
        }

        return Pair(newIssuePosition, newReleasePosition)
    }

    /**
     * Each add-in entry is itself an IssueV4Response and is stored as a KCIssue linked to its
     * parent issue.
     */
    fun updateAddInsForIssue(
        realm: Realm,
        issue: KCIssue,
        issueData: IssueV4Response,
        issuePosition: Int? = null,
        releasePosition: Int? = null
    ): Pair<Int?, Int?> {
        var newIssuePosition = issuePosition
        var newReleasePosition = releasePosition

        issueData.addIns?.let { entityIssues ->
            val handledAddInMidList = mutableSetOf<String>()
            entityIssues.forEach { entityAddIn ->
                val entityMid = entityAddIn.mid

                // The lookup is scoped to the parent issue, so the same mid under two parents
                // gives two records; getMostRelevantAddin chooses between them.
                val issueAddIn: KCIssue = realm.where(KCIssue::class.java)
                    .equalTo("addInParentIssue.objectId", issue.objectId)
                    .equalTo("mid", entityMid)
                    .findFirst()
                    ?: run {
                        KCRealm.createWithObjectId(realm, KCIssue::class.java).also {
                            it.addInParentIssue = issue
                            it.mid = entityMid
                        }
                    }

                issueAddIn.inCatalog = true
                // isAddIn keeps these records out of the leftover scan in saveIssuesForVersion.
                issueAddIn.isAddIn = true

                // Set position
                newIssuePosition?.let { pos ->
                    issueAddIn.position = pos
                    // Positions advance by one per add-in only when a starting position was given.
                    newIssuePosition = pos + 1
                }

                // Update simple value types :
                issueAddIn.number = entityAddIn.number?.toInt()
                issueAddIn.name = entityAddIn.name

                // Update Date :
                // Full set with date
                val paramDate = KCDate.asDate(entityAddIn.date)
                issueAddIn.date = paramDate

                // Set with same date or computed date (from constructor)
                val year = entityAddIn.year
                val month = entityAddIn.month
                val day = entityAddIn.day

                // Same priority as in updateRealmIssue: full response fields first, then the
                // parsed date, then null.
                if (year != null && month != null && day != null) {
                    issueAddIn.year = year
                    issueAddIn.month = month
                    issueAddIn.day = day
                }

                // If just one param is null, a least one param is missing. It shouldn't happen except weird bug : Get YMD with KCDate
                else if (paramDate != null) {
                    val ymd = KCDate.getYearMonthDay(paramDate)
                    issueAddIn.year = ymd[0]
                    issueAddIn.month = ymd[1]
                    issueAddIn.day = ymd[2]
                }
                // Could happen if response isn't correct. Null it if not corresponding : if it has not been updated
                else {
                    issueAddIn.year = null
                    issueAddIn.month = null
                    issueAddIn.day = null
                }

                // Update releases
                val nullableLastReleasePosition = updateReleasesForIssue(realm, issueAddIn, entityAddIn, newReleasePosition)
                newReleasePosition = nullableLastReleasePosition

                // Link the add-in to its version and title
                updateVersionForAddIn(realm, issueAddIn, entityAddIn)

                // Compute status of add-in
                KCIssue.computeStatus(issueAddIn)
                handledAddInMidList.add(entityMid)
            }
        }

        return Pair(newIssuePosition, newReleasePosition)
    }

    // Creates or updates the add-in's title and version, then sets the version as the add-in's parent
    fun updateVersionForAddIn(realm: Realm, issue: KCIssue, issueData: IssueV4Response) {
        issueData.version?.let { version ->
            val versionMid = version.mid ?: return
            version.title?.let { title ->
                val titleMid = title.mid ?: return

                // Titles and versions are matched by mid and created when missing, then their
                // names are refreshed.
                val realmTitle = realm.where(KCTitle::class.java)
                    .equalTo("mid", titleMid)
                    .findFirst()
                    ?: KCRealm.createWithObjectId(realm, KCTitle::class.java).also {
                        it.mid = titleMid
                    }

                realmTitle.name = title.title
                realmTitle.periodicity = title.periodicity

                val realmVersion = realm.where(KCVersion::class.java)
                    .equalTo("mid", versionMid)
                    .findFirst()
                    ?: KCRealm.createWithObjectId(realm, KCVersion::class.java)
                    .also { it.mid = versionMid }

                realmVersion.name = version.name
                realmVersion.parentTitle = realmTitle

                issue.parentVersion = realmVersion
            }
        }

    }

    /**
     * Marks every issue, including previews and add-ins, as out of catalog; the caller must hold a
     * write transaction.
     */
    fun removeAllIssuesFromCatalog(realm: Realm) {
        realm.where(KCIssue::class.java).findAll()?.forEach { it.inCatalog = false }
    }

    /**
     * A null version clears rights on all issues; otherwise it clears them only on issues whose
     * parent version has a matching mid.
     */
    fun removeRightFromIssues(realm: Realm, version: KCVersion?) {
        val realmResults = realm.where(KCIssue::class.java).apply {
            if (version != null) {
                equalTo("parentVersion.mid", version.mid)
            }
        }.findAll()

        realmResults.forEach {
            // Issues whose right came from the catalog keep hasRight; the others lose it and get
            // their status recomputed.
            if (!it.hasRightFromCatalog) {
                it.hasRight = false
                KCIssue.computeStatus(it)
            }
        }
    }


    // ---- Get info from local database ------------------------------------------------------------

    fun getLastIssue(sharedPreferences: SharedPreferences): KCIssue? {
        // Uses the title with the lowest position and the version that getUserVersion returns for
        // that title.
        val realm = Utils.getRealmInstance()
        val sortedTitles = realm.where(KCTitle::class.java)
            .findAll()
            .sort("position")

        if (sortedTitles.isNotEmpty()) {
            val version = sortedTitles.first()?.let { firstTitle ->
                    KcVersionManager.getUserVersion(sharedPreferences, firstTitle)
                }

            if (version != null) {
                val sortedIssues = realm.where(KCIssue::class.java)
                    .equalTo("isPreview", false)
                    .equalTo("isAddIn", false)
                    .equalTo("parentVersion.objectId", version.objectId)
                    .findAll()
                    .sort("date", Sort.DESCENDING)
                if (sortedIssues.size > 0) {
                    // Results are sorted by date in descending order, so first() is the newest
                    // regular issue.
                    return sortedIssues.first()
                }
            }
        }

        return null
    }

    /**
     * Same search as above, but for the given title instead of the first-positioned one.
     */
    fun getLastIssue(sharedPreferences: SharedPreferences, title: KCTitle): KCIssue? {
        val version = KcVersionManager.getUserVersion(sharedPreferences, title)
        if (version != null) {
            val realmResults = Utils.getRealmInstance().where(KCIssue::class.java)
                .equalTo("isPreview", false)
                .equalTo("isAddIn", false)
                .equalTo("parentVersion.objectId", version.objectId)
                .findAll()
                .sort("date", Sort.DESCENDING)
            if (realmResults.isNotEmpty()) {
                return realmResults.first()
            }
        }
        return null
    }

    fun getMostRelevantAddin(context: KCContext, addin: KCIssue): KCIssue? {
        // Collects every issue with the add-in's mid, under any parent, with the highest position
        // first.
        val realmAddins = Utils.getRealmInstance().where(KCIssue::class.java)
            .equalTo("mid", addin.mid)
            .findAll()
            .sort("position", Sort.DESCENDING)

        if (realmAddins.size > 0) {

            // Starting at -1 lets any add-in with a default release and a status value above -1
            // replace the initial pick.
            var previousStatus = -1
            // Used when no copy has a default release, in which case the highest-position copy is
            // returned.
            var mostRelevantAddin = realmAddins.first()!!

            for (addIn_ in realmAddins) {
                KCIssue.getDefaultRelease(context, addIn_)?.let { defaultAddInRelease ->
                    val newStatus = KCIssueRelease.getStatus(defaultAddInRelease).toInt()
                    // The comparison is strict, so on equal status the earlier copy, which has the
                    // higher position, wins.
                    if (newStatus > previousStatus) {
                        mostRelevantAddin = addIn_
                        previousStatus = newStatus
                    }
                }
            }

            return mostRelevantAddin
        }

        // Reached only when no issue has this mid; the given add-in is then returned unchanged.
        return addin
    }

    /**
     * Optional filters narrow the lookup; hasParentVersion only filters when it is true, so false
     * behaves the same as null.
     */
    fun getOrCreateRealmIssue(
        realm: Realm,
        issueMid: String,
        parentVersionObjectId: String? = null,
        hasParentVersion: Boolean? = null,
        isPreview: Boolean? = null,
        isAddIn: Boolean? = null,
    ): KCIssue {
        var realmIssue: KCIssue? = null
        val realmIssueRequest = realm.where(KCIssue::class.java)
            .equalTo("mid", issueMid)
        if (parentVersionObjectId != null) {
            realmIssueRequest.equalTo("parentVersion.objectId", parentVersionObjectId)
        }
        if (hasParentVersion == true) {
            realmIssueRequest.isNotNull("parentVersion")
        }
        if (isPreview != null) {
            realmIssueRequest.equalTo("isPreview", isPreview)
        }
        if (isAddIn != null) {
            realmIssueRequest.equalTo("isAddIn", isAddIn)
        }

        // When several issues match, the first result is returned.
        realmIssue = realmIssueRequest.findFirst()
        if (realmIssue == null) {
            // A new issue gets only its mid; the parent version, preview flag and add-in flag are
            // not set from the filters, so callers must set them.
            realmIssue = KCRealm.createWithObjectId(realm, KCIssue::class.java).also {
                it.mid = issueMid
            }
        }
        return realmIssue
    }

}
