package com.evdarix.mlks.module.kiosk

import android.Manifest
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.StoreStandIn
import com.evdarix.app.AppActivity
import com.evdarix.app.AppStartTest
import com.evdarix.dependencyinjection.repository.catalog.CatalogRepository
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCMember
import com.evdarix.lib.mlkc.model.KCProduct
import com.evdarix.lib.mlkc.model.KCRight
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.purchase.backend.googleplay.KCGooglePlayPurchaseBackend
import com.evdarix.lib.mlkc.utilities.purchase.backend.googleplay.MyBillingImpl
import com.evdarix.mlks.R
import com.evdarix.mlks.module.kiosk.issue.KSKioskIssueFragment
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * A paid issue of the backend stand-in, bought from its screen through the billing stand-in: the
 * button shows the store's price; a tap asks for the Google account, then ends unpaid with a
 * message; a paid purchase not signed with the app's licence key is refused the same way; a purchase
 * the test hands on behind that check is registered with the backend and the issue becomes owned.
 */
@RunWith(RobolectricTestRunner::class)
class IssuePurchaseTest {

    companion object {
        @BeforeClass @JvmStatic
        fun start() = AppStartTest.startBackend()

        @AfterClass @JvmStatic
        fun stop() = AppStartTest.stopBackend()
    }

    @After
    fun forgetThePurchase() = StoreStandIn.reset()

    @Test
    fun aPaidIssueShowsItsPriceIsRefusedUnpaidOrUnsignedThenIsOwnedBehindTheCheck() {
        Utils.getRealmInstance().executeTransaction { realm ->
            listOf(KCIssue::class.java, KCProduct::class.java, KCRight::class.java, KCMember::class.java)
                .forEach { realm.where(it).findAll().deleteAllFromRealm() }
        }
        val activity = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        // The app's refresh takes the context's refresh requests once built: nothing builds it yet.
        activity.ksApplication.dependencies.refreshRepository
        runBlocking { (activity.ksApplication.dependencies.catalogRepository as CatalogRepository).fetchCatalog() }
        val issue = { Utils.getRealmInstance().where(KCIssue::class.java).equalTo("mid", "issue-df-1405").findFirst() }
        AppStartTest.settle { issue()?.let { KCIssue.getStatus(it) } == KCIssue.Status.PURCHASABLE }

        activity.pushFragmentToBackStack(KSKioskIssueFragment.newInstance(issue()!!))
        val screen = { activity.supportFragmentManager.findFragmentById(R.id.ks_root_container) as? KSKioskIssueFragment }
        AppStartTest.settle { screen()?.contentView != null }
        val button = screen()!!.contentView.actionButton
        assertEquals("Acheter 4,90 €", button.text.toString())

        // The Google account step: the permission, then the account picker.
        button.performClick()
        AppStartTest.settle { shadowOf(activity).lastRequestedPermission != null }
        assertEquals(Manifest.permission.GET_ACCOUNTS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        shadowOf(activity.application).grantPermissions(Manifest.permission.GET_ACCOUNTS)
        activity.onRequestPermissionsResult(4012, arrayOf(Manifest.permission.GET_ACCOUNTS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        AppStartTest.settle { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(101, picker.requestCode)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "lecteur@example.com"))

        // Unpaid: the user is told, the issue stays for sale.
        AppStartTest.settle { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals(activity.getString(R.string.ks_purchase_failed_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertEquals(KCIssue.Status.PURCHASABLE, KCIssue.getStatus(issue()!!))
        ShadowAlertDialog.getLatestAlertDialog().dismiss()

        // Paid, but not signed with the app's licence key: the app's check refuses it.
        val json = """{"orderId":"GPA.token-1405","productId":"com.evdarix.dossierfamilial.issue.1405","purchaseToken":"token-1405","purchaseState":0}"""
        val purchase = Purchase(json, "bm90IHNpZ25lZCB3aXRoIHRoZSBhcHAncyBrZXk=")
        StoreStandIn.pay(purchase)
        button.performClick()
        AppStartTest.settle { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals(activity.getString(R.string.ks_purchase_failed_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertEquals(KCIssue.Status.PURCHASABLE, KCIssue.getStatus(issue()!!))
        ShadowAlertDialog.getLatestAlertDialog().dismiss()

        // Behind the check: the open flow's listener gets the purchase as a verified one; the backend
        // registers it, the store confirms it, the rights make the issue owned.
        StoreStandIn.whileNextFlowIsOpen {
            val backend = activity.kcContext.purchaseManager!!.backend
            val billing = KCGooglePlayPurchaseBackend::class.java.getDeclaredField("billing")
                .apply { isAccessible = true }.get(backend) as MyBillingImpl
            val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
            billing.purchaseListener!!.onPurchaseUpdated(ok, purchase)
        }
        button.performClick()
        AppStartTest.settle { KCIssue.getStatus(issue()!!) == KCIssue.Status.OWNED }
        assertEquals(KCIssue.Status.OWNED, KCIssue.getStatus(issue()!!))
        // Its screen (opened again: the models' status news may reach another test's context) offers the download.
        activity.pushFragmentToBackStack(KSKioskIssueFragment.newInstance(issue()!!))
        AppStartTest.settle { screen()?.contentView?.let { it.actionButton !== button } == true }
        assertEquals(activity.getString(R.string.ks_kiosk_issue_action_download), screen()!!.contentView.actionButton.text.toString())
    }
}
