/*
 * Tests two pieces of the offers module in isolation, without an activity. FetchTermsUseCaseImpl,
 * given an empty Realm, emits an empty successful list. MyBillingImpl's handlePurchase checks each
 * purchase's JSON against a signature made with a generated RSA key, whose public half was given
 * to the billing at construction.
 */
package com.evdarix.mlks.module.offers

import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.evdarix.lib.mlkc.model.KCTerm
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.purchase.backend.googleplay.MyBillingImpl
import com.evdarix.lib.mlkc.utilities.purchase.callbacks.OnPurchaseUpdatedListener
import com.evdarix.mlks.module.offers.model.OfferDetails
import com.evdarix.mlks.module.offers.usecase.FetchTermsUseCaseImpl
import io.realm.Realm
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OffersTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun withNoTermsAndNoPlayServiceTheOffersAreAnEmptyList() {
        Realm.init(app)
        Utils.getRealmInstance().executeTransaction { it.where(KCTerm::class.java).findAll().deleteAllFromRealm() }
        val useCase = FetchTermsUseCaseImpl(app, Utils.getRealmInstance())
        var result: Result<List<OfferDetails>>? = null
        // Robolectric's main looper is paused, so the coroutine only runs when idle() is called on
        // the next line; result!! throws if the flow emitted nothing by then.
        CoroutineScope(Dispatchers.Main).launch { result = useCase().first() }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<OfferDetails>(), result!!.getOrThrow())
    }

    @Test
    fun aPurchaseIsReportedOnlyWithAValidLicenceSignature() {
        // A fresh 2048-bit key pair per run: MyBillingImpl receives the public key as Base64 of
        // its encoded form, and the test keeps the private key to sign with.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val json = """{"orderId":"GPA.1","packageName":"${app.packageName}","productId":"term_monthly","purchaseToken":"tok"}"""
        // Signs with SHA1withRSA over the JSON's bytes and returns the signature in Base64.
        val sign = { data: String ->
            Signature.getInstance("SHA1withRSA").run {
                initSign(keys.private); update(data.toByteArray()); Base64.getEncoder().encodeToString(sign())
            }
        }
        val billing = MyBillingImpl(app, Base64.getEncoder().encodeToString(keys.public.encoded))
        val reported = mutableListOf<Purchase?>()
        billing.purchaseListener = object : OnPurchaseUpdatedListener {
            override fun onPurchaseUpdated(result: BillingResult, purchase: Purchase?) { reported += purchase }
        }
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()

        val genuine = Purchase(json, sign(json))
        billing.handlePurchase(ok, genuine)
        // Changing the product id after signing makes the signature no longer match the JSON it is
        // sent with.
        billing.handlePurchase(ok, Purchase(json.replace("term_monthly", "term_yearly"), sign(json)))

        // Both purchases reach the listener: the genuine one as the same object, and the altered
        // one as null.
        assertSame(genuine, reported[0])
        assertNull(reported[1])
    }
}
