/*
 * Refreshes the locally stored catalog: refreshCatalog blocks a background thread on fetchCatalog,
 * which gets the title list from FetchRemoteCatalogUseCase and hands it to saveCatalog.
 * saveCatalog opens an asynchronous Realm transaction in which persistCatalog calls the
 * remove-from-catalog managers for versions and titles, and for issues unless lazy loading is on.
 * It then rewrites titles and versions, and, without lazy loading, issues with their releases,
 * previews and add-ins. The product ids of paid issues collected during that write come back
 * through onSuccess and are enqueued on the shared KCContext as a product retrieval operation.
 */
package com.evdarix.dependencyinjection.repository.catalog

import com.evdarix.dependencyinjection.manager.KcIssueManager
import com.evdarix.dependencyinjection.manager.KcTitleManager
import com.evdarix.dependencyinjection.manager.KcVersionManager
import com.evdarix.domain.catalog.FetchRemoteCatalogUseCase
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.dependencies.repository.catalog.ICatalogRepository
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.operations.standard.KCRetrieveProductsOperation
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.runOnBGThread
import com.evdarix.lib.mlkc.utilities.useTransactionAsync
import com.evdarix.networking.IApiConfiguration
import com.evdarix.networking.v4.model.dto.base.NetworkResponseV4
import com.evdarix.networking.v4.model.dto.title.TitleV4Response
import io.realm.Realm
import kotlinx.coroutines.runBlocking

internal class CatalogRepository (
    private val apiConfiguration: IApiConfiguration,
    private val kcContext: KCContext
) : ICatalogRepository {

    /**
     * The callback runs on the background thread once fetchCatalog returns, including when no
     * catalog came back; if the fetch or the start of the save throws, runBlocking rethrows and
     * then is never invoked.
     */
    override fun refreshCatalog(then: () -> Unit) {
        runOnBGThread({ runBlocking {
            fetchCatalog().also {
                then.invoke()
            }
        } })
    }

    internal suspend fun fetchCatalog() {
        val response: NetworkResponseV4<*> = FetchRemoteCatalogUseCase().getCatalog(apiConfiguration, kcContext)
        // A missing result or value leaves the stored catalog untouched, since saveCatalog is
        // never reached.
        val result: List<TitleV4Response>? = response.result?.value?.let { it as List<TitleV4Response> }
        result?.let {
            saveCatalog(it)
        }
    }

    private fun retrieveProducts(productIds: Set<String>) {
        // The ids are not fetched here; they are only attached to the operation, which is then
        // handed to the context by enqueueing.
        val retrieveProducts = KCRetrieveProductsOperation(kcContext)
        retrieveProducts.productIdentifiers = productIds
        kcContext.enqueueOperation(retrieveProducts)
    }

    private companion object {
        /**
         * The product ids that persistCatalog returns reach retrieveProducts only through
         * onSuccess, so retrieval waits for that callback.
         */
        private fun CatalogRepository.saveCatalog(
            result: List<TitleV4Response>?
        ) {
            // The transaction's Realm reaches persistCatalog as the block's receiver, and the set
            // that persistCatalog returns is what onSuccess receives.
            Utils.getRealmInstance().let { realmInstance ->
                realmInstance.useTransactionAsync(
                    block = { persistCatalog(result, this) },
                    onSuccess = { productIds -> retrieveProductsAfterSave(productIds) }
                )
            }
        }

        private fun CatalogRepository.retrieveProductsAfterSave(productIds: Set<String>) {
            retrieveProducts(productIds)
        }

        private fun CatalogRepository.persistCatalog(
            result: List<TitleV4Response>?,
            realm: Realm
        ): Set<String> {
            // The four counters run across the whole catalog, not per title: if the first title
            // has two versions, the second title's first version is written with versionIndex 2.
            var titleIndex = 0
            var versionIndex = 0
            var issueIndex = 0
            var releaseIndex = 0

            val set = mutableSetOf<String>()

            // remove all relationships
            KcVersionManager.removeAllVersionsFromCatalog(realm)
            KcTitleManager.removeAllTitlesFromCatalog(realm)

            // With lazy loading the existing issues are kept, and because the issue loop below is
            // skipped as well, the returned set stays empty.
            if(!kcContext.settings.isLazyLoading) {
                KcIssueManager.removeAllIssuesFromCatalog(realm)
            }

            result?.forEach { titleResponse ->
                val title = KcTitleManager.createOrUpdateRealmTitle(
                    realm,
                    titleResponse,
                    titleIndex
                )
                titleIndex++

                if (titleResponse.versions == null) {
                    // A title without versions is still written and still advances titleIndex.
                    return@forEach
                }

                titleResponse.versions?.forEach { versionResponse ->
                    val versionRealm = KcVersionManager.createOrUpdateRealmVersion(
                        realm,
                        versionResponse,
                        versionIndex,
                        title
                    )
                    versionIndex++

                    if(!kcContext.settings.isLazyLoading) {
                        versionResponse.issues?.forEach { issueResponse ->

                            val issueRealm = KcIssueManager.getOrCreateRealmIssue(
                                realm,
                                issueResponse.mid,
                                null,
                                true,
                                false,
                                false
                            )

                            // Positions are chained across issues: releases start at the running
                            // releaseIndex, previews start at issueIndex + 1 and at the returned
                            // release position, add-ins continue from the pair previews return,
                            // and the add-ins pair becomes issueIndex and releaseIndex for the
                            // next issue.
                            KcIssueManager.updateRealmIssue(
                                issueRealm,
                                issueResponse,
                                issueIndex,
                                versionRealm
                            )

                            // Update issue release
                            val lastDownloadIndex = KcIssueManager.updateReleasesForIssue(
                                realm = realm,
                                issue = issueRealm,
                                issueData = issueResponse,
                                releasePosition = releaseIndex
                            )

                            // Update issue pages
                            val result = KcIssueManager.updatePreviewForIssue(
                                realm = realm,
                                issue = issueRealm,
                                issueData = issueResponse,
                                issuePosition = issueIndex + 1,
                                releasePosition = lastDownloadIndex!!
                            )

                            // Update issue AddIns
                            result
                                .let { (lastPreviewIndex, lastIndex) ->
                                    KcIssueManager.updateAddInsForIssue(
                                        realm = realm,
                                        issue = issueRealm,
                                        issueData = issueResponse,
                                        issuePosition = lastPreviewIndex!!,
                                        releasePosition = lastIndex!!
                                    )
                                }
                                .let { result ->
                                    issueIndex = result.first!!
                                    releaseIndex = result.second!!
                                }

                            // Only paid issues with a product id are collected; the set keeps one
                            // entry when several issues share an id.
                            issueRealm.productIdentifier?.let { productId ->
                                if (!issueRealm.isFree) {
                                    set.add(productId)
                                }
                            }

                            // Status is computed last, so it sees the releases, previews and
                            // add-ins just written.
                            KCIssue.computeStatus(issueRealm)
                        }
                    }
                }
            }
            return set
        }
    }
}
