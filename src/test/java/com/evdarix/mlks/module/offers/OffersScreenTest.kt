/*
 * Drives the offers screen end to end against the backend started once for the class. First, Realm
 * is emptied of terms and the backend's two terms are fetched, before the bottom bar opens the
 * offers tab. The test then finds rendered texts and the subscribe button through the Compose
 * semantics tree and clicks it twice. The first click meets no prepared answer and ends cancelled.
 * The second click runs while StoreStandIn holds a paid purchase and an open flow. That purchase
 * is handed straight to the billing listener reached by reflection, and the device's rights are
 * then read from the backend.
 */
package com.evdarix.mlks.module.offers

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.StoreStandIn
import com.evdarix.app.AppActivity
import com.evdarix.app.AppStartTest
import com.evdarix.dependencyinjection.repository.remoteV4.RemoteV4Repository
import com.evdarix.lib.mlkc.model.KCTerm
import com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteTermsOperation
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.purchase.backend.googleplay.MyBillingImpl
import com.evdarix.mlks.R
import com.evdarix.mlks.module.offers.usecase.SubscribeUseCaseImpl
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * The bottom bar's offers list the backend's terms priced by the billing stand-in; subscribing ends
 * unpaid; a purchase the test hands on behind the licence check is confirmed with the backend, and
 * the device gets the term's right.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class OffersScreenTest {

    /**
     * One backend serves every test of the class: it is started before the first test and stopped
     * after the last one.
     */
    companion object {
        @BeforeClass @JvmStatic
        fun start() = AppStartTest.startBackend()

        @AfterClass @JvmStatic
        fun stop() = AppStartTest.stopBackend()
    }

    /**
     * Walks the view tree down to the first Compose root on each branch and returns that root's
     * unmerged semantics, flattened. Unmerged nodes keep each text on its own node, which is why
     * the button is later matched through its descendants.
     */
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    private fun View.semanticsNodes(): List<SemanticsNode> =
        // Compose lays out when it draws, which Robolectric does not: laid out here.
        if (this is ViewRootForTest) allNodes(measureAndLayoutForTest().let { semanticsOwner.unmergedRootSemanticsNode })
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).semanticsNodes() } } ?: emptyList()

    /**
     * Pre-order flattening: a node comes before all of its descendants, so among nested matches
     * the last one is the innermost.
     */
    private fun allNodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { allNodes(it) }

    /** Like AppStartTest.settle, letting the clock run so that Compose gets its frames. */
    private fun settle(until: () -> Boolean) {
        // Gives up silently after 10 seconds; the assertion that follows then fails and prints the
        // texts it saw.
        val end = System.currentTimeMillis() + 10_000
        while (!until() && System.currentTimeMillis() < end) {
            // Each turn moves Robolectric's clock by 20 ms and also sleeps 20 ms of real time, so
            // that background work can progress between frames.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /**
     * A node with several Text entries gives them joined by ", "; a node without any text gives
     * "".
     */
    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text } ?: ""

    @Test
    fun theOffersListTheTermsWithPricesSubscribingEndsUnpaidAndAPaidAnswerGivesTheTermsRight() {
        // Clears StoreStandIn's state so that the purchase prepared by an earlier test cannot
        // answer this test's flows.
        StoreStandIn.reset()
        // Empties the terms first, so the count of 2 awaited below can only come from this test's
        // fetch.
        Utils.getRealmInstance().executeTransaction { it.where(KCTerm::class.java).findAll().deleteAllFromRealm() }
        val activity = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        // The terms as the app's refresh fetches them: nothing starts that refresh yet.
        activity.kcContext.enqueueOperation(KCFetchRemoteTermsOperation(activity.kcContext))
        AppStartTest.settle { Utils.getRealmInstance().where(KCTerm::class.java).count() == 2L }

        val bottom = activity.findViewById<BottomNavigationView>(R.id.ks_root_bottom_navigation)
        // Looks the offers tab up by its title rather than by its position; this throws if no item
        // carries that title.
        val offers = (0 until bottom.menu.size()).first { bottom.menu.getItem(it).title == activity.getString(R.string.home_menu_offers) }
        bottom.selectedItemId = bottom.menu.getItem(offers).itemId
        val root = activity.findViewById<View>(R.id.ks_root_container)
        val texts = { root.semanticsNodes().map { it.text() } }
        settle { texts().any { it.contains("4,99 €") } && texts().any { it.contains("49,90 €") } }
        assertTrue(texts().toString(), texts().any { it.contains("abonnement 1 mois", ignoreCase = true) } && texts().any { it.contains("4,99 €") })
        assertTrue(texts().toString(), texts().any { it.contains("abonnement 12 mois", ignoreCase = true) } && texts().any { it.contains("49,90 €") })

        // The device id is already tied to a Google account: subscribing the preselected first term goes to the store at once.
        activity.kcContext.settings.setIsGoogleAccountDeviceId(true)
        // Picks the clickable node whose subtree holds the subscribe label. "last" selects the
        // innermost node if a clickable container also encloses the label.
        val subscribe = root.semanticsNodes().last { node ->
            node.config.getOrNull(SemanticsActions.OnClick) != null
                    && allNodes(node).any { it.text() == activity.getString(R.string.subscription_billing_subscribe) }
        }
        // Calls the click action directly, without a touch event; the Boolean it returns is
        // ignored.
        subscribe.config[SemanticsActions.OnClick].action!!.invoke()
        val cancelled = activity.getString(R.string.subscription_billing_error_purchase_cancelled)
        settle { texts().any { it == cancelled } }
        assertTrue(texts().toString(), texts().any { it == cancelled })

        // Behind the licence check, as IssuePurchaseTest: the open flow's listener gets the test's
        // purchase as a verified one; the backend registers it and the device gets the term's right.
        val json = """{"orderId":"GPA.token-1m","productId":"com.evdarix.dossierfamilial.subscription.1m","purchaseToken":"token-1m","purchaseState":0}"""
        // The second argument is only the signature string passed to the constructor; it is never
        // checked, because the purchase does not go through handlePurchase.
        val purchase = Purchase(json, "bm90IHNpZ25lZCB3aXRoIHRoZSBhcHAncyBrZXk=")
        // Prepares the payment that the next flow will report; whileNextFlowIsOpen then runs its
        // block while that flow is open.
        StoreStandIn.pay(purchase)
        StoreStandIn.whileNextFlowIsOpen {
            val fragment = activity.supportFragmentManager.findFragmentById(R.id.ks_root_container)!!
            // Reads the private fields to reach the same MyBillingImpl that the screen's view
            // model uses, obtained from the fragment's ViewModelProvider.
            val useCase = KSOffersViewModel::class.java.getDeclaredField("subscribeUseCase")
                .apply { isAccessible = true }.get(ViewModelProvider(fragment)[KSOffersViewModel::class.java])
            val billing = SubscribeUseCaseImpl::class.java.getDeclaredField("billing")
                .apply { isAccessible = true }.get(useCase) as MyBillingImpl
            val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
            // Calls purchaseListener directly, so the purchase arrives as if handlePurchase had
            // accepted it. OffersTest shows that handlePurchase reports null for a wrong
            // signature.
            billing.purchaseListener!!.onPurchaseUpdated(ok, purchase)
        }
        // The same node is clicked again; this time the flow opened by the click runs the block
        // above.
        subscribe.config[SemanticsActions.OnClick].action!!.invoke()
        val confirmed = activity.getString(R.string.subscription_billing_purchase_confirmed_subtitle)
        settle { texts().any { it == confirmed } }
        assertTrue(texts().toString(), texts().any { it == confirmed })
        val dependencies = activity.ksApplication.dependencies
        // Blocks until the backend answers, so the check reads the rights registered after the
        // confirmation.
        val rights = RemoteV4Repository.getUserRights(dependencies.apiConfiguration, activity.kcContext).blockingGet()
        assertTrue(rights.toString(), rights.any { it.termMid == "term-df-1m" })
    }
}
