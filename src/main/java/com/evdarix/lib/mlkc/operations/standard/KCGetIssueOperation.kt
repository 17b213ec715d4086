/*
 * Fetches one issue by its mid from the API, stores it in Realm and runs follow-up operations
 * before reporting the result. Control passes from execute to retrieveIssue (the API request),
 * then to saveIssue. saveIssue goes on to retrieveProduct when the issue has a product id, and
 * compileRights runs the rights operation when raw rights are enabled. Each step's listener either
 * calls the next step or calls triggerFailure. Start and outcome are relayed on the main thread to
 * context listeners that implement Listener, and finish picks the callback from resultError.
 */
package com.evdarix.lib.mlkc.operations.standard

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.context.KCContextListener
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCIssueRelease
import com.evdarix.lib.mlkc.model.KCVersion
import com.evdarix.lib.mlkc.operations.apirequest.KCAPIRequestOperation
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation
import com.evdarix.lib.mlkc.operations.dtos.GetIssueDto
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.general.KCDate
import com.evdarix.lib.mlkc.utilities.general.KCRealm
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

class KCGetIssueOperation(
        context: KCContext,
        val issueMid: String
) :
        KCBaseOperation<KCGetIssueOperation, KCGetIssueOperation.Response>(context, Worker.BACKGROUND) {
    /**
     * Built with HTML escaping disabled, and used only to parse the API response into GetIssueDto.
     */
    val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

    override fun execute() {
        // Start listeners are reached through the main-thread scheduler rather than inline, so
        // their call is not ordered against the empty-mid check below.
        Single.just(Any())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    notifyStartListeners()
                }, {

                })
        // An empty mid fails at once, without any request.
        if (issueMid.isEmpty()) {
            triggerFailure("Issue mid is not set")
            return
        }
        retrieveIssue()
    }

    override fun finish() {
        // The outcome callback is delivered on the main thread once the base class calls finish.
        Single.just(Any())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    dispatchResult()
                }, {

                })
    }

    private fun notifyStartListeners() {
        for (contextListener in mKCCtx.listeners) {
            if (contextListener is Listener) {
                contextListener.onStartGetIssue(issueMid)
            }
        }
    }

    private fun notifyFailureListeners() {
        for (contextListener in mKCCtx.listeners) {
            if (contextListener is Listener) {
                contextListener.onFailureGetIssue(issueMid)
            }
        }
    }

    private fun notifySuccessListeners() {
        for (contextListener in mKCCtx.listeners) {
            if (contextListener is Listener) {
                contextListener.onSuccessGetIssue(issueMid)
            }
        }
    }

    /**
     * A null resultError means success; any error set by triggerFailure means failure.
     */
    private fun dispatchResult() {
        when (resultError) {
            null -> notifySuccessListeners()
            else -> notifyFailureListeners()
        }
    }

    private fun saveIssue(
            issueDto: GetIssueDto.IssueDto
    ) {
        val realm = Utils.getRealmInstance()
        // The lookup by mid lets an existing row be updated instead of duplicated; when none is
        // found, a row with a new object id is created and inserted.
        var issue: KCIssue? = realm.where(KCIssue::class.java).equalTo("mid", issueDto.mid).findFirst()
        realm.beginTransaction()
        if (issue == null) {
            issue = KCRealm.createWithObjectId(realm, KCIssue::class.java)
            realm.insert(issue)
        }
        issue.mid = issueDto.mid
        issue.year = issueDto.year
        issue.month = issueDto.month
        issue.day = issueDto.day
        issue.date = KCDate.asDate(issueDto.date)
        // Only the first product id is kept, so ["a","b"] gives "a". An empty list gives "", which
        // later skips the product lookup.
        val productIdentifier: String =
                if (issueDto.productIds.isEmpty()) {
                    ""
                } else {
                    issueDto.productIds.first()
                }
        issue.productIdentifier = productIdentifier
        issue.inCatalog = true

        // The parent version is linked only when a KCVersion with that mid is already stored;
        // otherwise parentVersion keeps its previous value.
        if (issueDto.version != null) {
            var version = realm.where(KCVersion::class.java).equalTo("mid", issueDto.version.mid).findFirst()
            if (version != null) {
                issue.parentVersion = version
            }
        }
        // Only the first release in "x-ml-pdf" format is used. Its KCIssueRelease is reused when
        // the issue already has one for that format, or it is created and inserted, and then it is
        // linked to the issue with the new size.
        var release = issueDto.releases.firstOrNull { it.format == "x-ml-pdf" }
        if (release != null) {
            var issueRelease = KCIssue.getReleaseWithFormat(issue, release.format)
            if (issueRelease == null) {
                issueRelease = KCRealm.createWithObjectId(realm, KCIssueRelease::class.java)
                issueRelease.format = release.format
                realm.insert(issueRelease)
            }
            issueRelease.parentIssue = issue
            issueRelease.size = release.size
        }
        // Status is computed inside the transaction, after all fields and the release have been
        // set.
        KCIssue.computeStatus(issue)
        realm.commitTransaction()
        // The realm is closed before any follow-up operation is enqueued.
        realm.close()
        if (productIdentifier.isNotEmpty()) {
            retrieveProduct(productIdentifier)
        } else {
            compileRights()
        }
    }

    /**
     * compileRights runs only after the product operation succeeds, and a failure there ends this
     * operation with failure.
     */
    private fun retrieveProduct(productId: String) {
        val startedOperation: KCRetrieveProductsOperation = KCRetrieveProductsOperation(mKCCtx)
        startedOperation.setProductIdentifiers(listOf(productId))
        startedOperation.setListener(object : KCBaseOperation.Listener<KCRetrieveProductsOperation, KCRetrieveProductsOperation.Response> {
            override fun onSuccess(operation: KCRetrieveProductsOperation, response: KCRetrieveProductsOperation.Response) {
                compileRights()
            }

            override fun onFailure(operation: KCRetrieveProductsOperation, error: KCBaseOperation.Error) {
                this@KCGetIssueOperation.triggerFailure("Unable to retrieve product")
            }
        })
        mKCCtx.enqueueOperation(startedOperation)
    }

    /**
     * With raw rights disabled the operation succeeds at once; otherwise success waits for
     * KCCompileRightsOperation to finish for the same issue mid.
     */
    private fun compileRights() {
        val rawRightEnabled = mKCCtx.settings.isRawRightsEnabled
        if (!rawRightEnabled) {
            triggerSuccess(Response())
            return
        }

        val startedOperation = KCCompileRightsOperation(mKCCtx)
        startedOperation.setIssueMid(issueMid)
        startedOperation.setListener(object : KCBaseOperation.Listener<KCCompileRightsOperation, KCCompileRightsOperation.Response> {
            override fun onSuccess(operation: KCCompileRightsOperation, response: KCCompileRightsOperation.Response) {
                triggerSuccess(Response())
            }

            override fun onFailure(operation: KCCompileRightsOperation, error: KCBaseOperation.Error) {
                this@KCGetIssueOperation.triggerFailure("Unable to compile right")
            }
        })

        mKCCtx.enqueueOperation(startedOperation)
    }

    private fun retrieveIssue() {
        val startedOperation = KCAPIRequestOperation(mKCCtx, "issue", "retrieve")
        // The request asks only for "x-ml-pdf" releases, product ids for the configured payment
        // provider, and parent objects, which supply the version that saveIssue links.
        startedOperation.addParam("accept_formats", listOf("x-ml-pdf"))
        startedOperation.addParam("issue", issueMid)
        startedOperation.addParam("with_product_ids", listOf(mKCCtx.settings.paymentServiceProvider))
        startedOperation.addParam("with_parents", true)

        startedOperation.setListener(object : KCBaseOperation.Listener<KCAPIRequestOperation, KCAPIRequestOperation.Response> {
            override fun onSuccess(operation: KCAPIRequestOperation, response: KCAPIRequestOperation.Response?) {
                // A null response, malformed JSON or an empty value list all fall through to
                // failure; when several issues come back, only the first is saved.
                if (response != null) {
                    try {
                        var dto = this@KCGetIssueOperation.gson.fromJson<GetIssueDto>(response.toString(), GetIssueDto::class.java)
                        if (dto.value.isNotEmpty()) {
                            this@KCGetIssueOperation.saveIssue(dto.value.first())
                            return
                        }
                    } catch (e: JsonSyntaxException) {
                    }
                }
                this@KCGetIssueOperation.triggerFailure();
            }

            override fun onFailure(operation: KCAPIRequestOperation, error: KCBaseOperation.Error) {
                this@KCGetIssueOperation.triggerFailure()
            }
        })

        mKCCtx.enqueueOperation(startedOperation)
    }

    /**
     * Implemented by context listeners that want to know when a fetch for a given mid starts,
     * succeeds or fails.
     */
    interface Listener : KCContextListener {

        fun onStartGetIssue(issueMid: String)

        fun onSuccessGetIssue(issueMid: String)

        fun onFailureGetIssue(issueMid: String)

    }

    class Response
}
