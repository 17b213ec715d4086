/*
 * Builds a flow of subscription offers by joining terms stored in Realm with Google Play Billing
 * product details and the user's current purchases. When the object is built, it reads every
 * KCTerm and turns each one that has a product identifier into a TermData. Each time those records
 * change, it builds and connects a new BillingClient. A successful connection queries subscription
 * product details and purchases, and the billing callbacks post their results into two LiveData
 * holders that invoke() combines into sorted, filtered offers. termDatas is shared state: product
 * details are matched against it and purchases are filtered by its identifiers, and init fills it
 * before any connection starts.
 */
package com.evdarix.mlks.module.offers.usecase

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asFlow
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCTerm
import com.evdarix.lib.mlkc.model.KCTitle
import com.evdarix.lib.mlkc.model.KCVersion
import com.evdarix.mlks.module.offers.model.OfferDetails
import com.evdarix.mlks.module.offers.model.toOfferDetailsList
import dagger.hilt.android.qualifiers.ApplicationContext
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.Realm
import io.realm.RealmResults
import io.realm.internal.EmptyLoadChangeSet
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull

class FetchTermsUseCaseImpl @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val realm: Realm
) : FetchTermsUseCase {
    private lateinit var billingClient: BillingClient

    /**
     * Null means product details have not arrived yet; invoke() filters nulls out, so no offers
     * are emitted until a success or failure is posted here.
     */
    private val productDetailsLiveData = MutableLiveData<Result<List<ProductDetails>>?>(null)
    /**
     * Starts as an empty success, so offers can be emitted as soon as product details arrive, even
     * before any purchase query returns.
     */
    private val purchasesLiveData = MutableLiveData<Result<List<Purchase>>>(Result.success(listOf()))

    private var purchases = listOf<Purchase>()
    private var termDatas = listOf<TermData>()
    private var gson: Gson? = null

    object FetchProductDetailsException : Throwable()

    override operator fun invoke(): Flow<Result<List<OfferDetails>>> =
        productDetailsLiveData.asFlow().filterNotNull().combine(purchasesLiveData.asFlow()) { productDetailsResult, purchasesResult ->
            try {
                val ownedProductIds = purchasesResult.getOrThrow().map {
                    it.products.first() to it.accountIdentifiers?.obfuscatedProfileId?.takeIf { it.isNotBlank() }
                }
                // A product with no matching TermData makes first() throw NoSuchElementException,
                // and the catch below turns the whole emission into a failure.
                Result.success(productDetailsResult.getOrThrow().flatMap { productDetails ->
                    val termData = termDatas.first { it.productIdentifier == productDetails.productId }
                    productDetails.toOfferDetailsList(
                        termData.mid,
                        termData.title,
                        termData.description,
                        termData.includedTitles,
                        ownedProductIds
                    )
                }.let(::sortByPrice).let(::sortByDuration).let(::filterOffers))
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    /**
     * Gathers versions in scope of the term, then returns the distinct cover thumbnails of their
     * parent titles.
     */
    private fun getCoverThumbnails(term: KCTerm): List<String> {
        if (term.rawScopeTitle == null && term.rawScopeIssue == null) {
            return emptyList()
        }
        // Keyed by objectId, so a version reached through both the title scope and the issue scope
        // is kept once, in first-seen order.
        val scopeVersions = LinkedHashMap<String, KCVersion>()

        val titleScopeIds = term.rawScopeTitle?.let { parseRawScope(it) }
        if (titleScopeIds != null) {
            realm.where(KCVersion::class.java)
                .`in`("parentTitle.mid", titleScopeIds)
                .findAll()
                .forEach { scopeVersions[it.objectId] = it }
        }

        val issueScopeIds = term.rawScopeIssue?.let { parseRawScope(it) }
        if (issueScopeIds != null) {
            realm.where(KCVersion::class.java)
                .`in`("mid", issueScopeIds)
                .findAll()
                .forEach { scopeVersions[it.objectId] = it }
            // Issues in scope add their parent versions, so a scoped issue brings in its title's
            // cover too.
            realm.where(KCIssue::class.java)
                .`in`("mid", issueScopeIds)
                .findAll()
                .mapNotNull { it.parentVersion }
                .forEach { scopeVersions[it.objectId] = it }
        }

        return scopeVersions.values.toList()
            .mapNotNull { version -> version.parentTitle?.let(KCTitle::coverThumbnail) }
            .distinct()
    }

    private fun parseRawScope(rawScope: String): Array<String> {
        // Creates one Gson on first use and reuses it; the raw scope is read as a JSON array of
        // strings, for example ["a","b"] becomes arrayOf("a", "b").
        return (gson ?: GsonBuilder()
            .disableHtmlEscaping()
            .create()
            .also { gson = it }).fromJson<Collection<String>>(rawScope, object : TypeToken<Collection<String>>() {}.type).toTypedArray()
    }

    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // A non-null list triggers a fresh purchase query instead of using the list passed
                // in; response codes other than OK are ignored.
                if (purchases != null) queryPurchases()
                else purchasesLiveData.postValue(Result.success(emptyList()))
            }
        }
    }

    // Keeps promotional offers, owned plans and base plans that are the only entry for their product and plan
    private fun filterOffers(offers: List<OfferDetails>): List<OfferDetails> {
        return offers.filter { offer ->
            offer.offerSubId != null ||
                    offer.owned ||
                    offers.count {
                        // For example, a product with a base plan offer and one promotional offer
                        // under the same base plan counts 2, so the base offer is dropped unless
                        // it is owned, while the promotional one stays.
                        it.productId == offer.productId && it.basePlanId == offer.basePlanId
                    } == 1
        }
    }

    private val billingClientStateListener = object : BillingClientStateListener {
        // Starts at 1 and is never reset, so at most two reconnects happen over this listener's
        // lifetime.
        private var reconnectAttempts = 1

        override fun onBillingSetupFinished(billingResult: BillingResult) {
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // Both queries run only after setup succeeds; a failed setup posts nothing, so the
                // product details holder stays null.
                queryProductDetails()
                queryPurchases()
            }
        }

        override fun onBillingServiceDisconnected() {
            if (reconnectAttempts < 3) {
                billingClient.startConnection(this)
                reconnectAttempts++
            }
        }
    }

    private fun queryProductDetails() {
        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder().setProductList(
                termDatas.map { data ->
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(data.productIdentifier)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                }
            )
        // Queries every product in termDatas as a subscription.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams.build(), productDetailsListener)
    }

    private val productDetailsListener = ProductDetailsResponseListener { result, productDetailsList ->
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                productDetailsLiveData.postValue(Result.success(productDetailsList.productDetailsList))
            }
            -2, // FEATURE_NOT_SUPPORTED
            1, // USER_CANCELED
            8, // ITEM_NOT_OWNED
            4 // ITEM_UNAVAILABLE
            -> productDetailsLiveData.postValue(Result.failure(FetchProductDetailsException))
            else -> { }
        }
    }

    private fun queryPurchases() {
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
            purchasesListener
        )
    }

    /**
     * The response code is not checked; the list is always handed to handlePurchases.
     */
    private val purchasesListener = PurchasesResponseListener { _, purchases ->
        handlePurchases(purchases)
    }

    /**
     * The change listener runs for each Realm change to KCTerm and is also called directly once,
     * so termDatas and billingClient exist before the constructor returns.
     */
    init {
        val results = realm.where(KCTerm::class.java).findAll()
        val listener = OrderedRealmCollectionChangeListener<RealmResults<KCTerm>> { terms, _ ->
            termDatas = terms
                .filter { it.productIdentifier != null }
                .map {
                    TermData(
                        mid = it.mid,
                        productIdentifier = it.productIdentifier!!,
                        title = it.name.orEmpty(),
                        description = it.rawInfo.orEmpty(),
                        includedTitles = getCoverThumbnails(it)
                    )
                }

            // Each change builds and connects a new client with the current terms, so product
            // details are requested again for the updated product list.
            billingClient = BillingClient.newBuilder(appContext)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases(
                    PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts().build()
                ).build()
            billingClient.startConnection(billingClientStateListener)
        }
        results.addChangeListener(listener)
        listener.onChange(results, EmptyLoadChangeSet())

        if (results.isEmpty()) {
            // With no terms there are no products to show, so an empty success is posted to let
            // invoke() emit an empty offer list.
            productDetailsLiveData.postValue(Result.success(listOf()))
        }
    }

    private fun handlePurchases(newPurchases: List<Purchase>) {
        // The incoming list is compared with the stored, already-filtered list; when they match,
        // filtering is skipped and the stored value is posted again.
        if (newPurchases != purchases) {
            purchases = newPurchases
                .filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                .filter { purchase ->
                    purchase.products.any { product ->
                        product in termDatas.map { it.productIdentifier }
                    }
                }
        }
        purchasesLiveData.postValue(Result.success(purchases))
    }

    private fun sortByPrice(offers: List<OfferDetails>) = offers.sortedBy {
        // Uses the free-phase price when a free phase exists, otherwise the following phase's
        // price.
        with(it) { phaseFree ?: phaseFollowing }.priceAmountMicros
    }

    private fun sortByDuration(offers: List<OfferDetails>) = offers.sortedBy {
        // Groups by the billing period unit of the final phase, or of the following phase when
        // there is no final phase.
        with(it) { phaseFinal ?: phaseFollowing }.billingPeriod.unit
    }

    /**
     * Snapshot of a KCTerm with nulls in name and info replaced by empty strings.
     */
    data class TermData(
        val mid: String,
        val productIdentifier: String,
        val title: String,
        val description: String,
        val includedTitles: List<String>
    )

    companion object
}
