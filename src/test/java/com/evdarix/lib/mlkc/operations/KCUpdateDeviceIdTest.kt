/*
 * Drives KCUpdateDeviceIdFromGoogleAccountOperation through its account-picker flow. The context
 * starts the operation, which launches an activity for result from the test activity, and the
 * chosen account name is handed back through the static onActivityResult. The listener then hears
 * start and finish, and the device id becomes the MD5 of a salt string joined to the account name.
 * Once that id is set, a second call reports that no update is needed.
 */
package com.evdarix.lib.mlkc.operations

import android.Manifest
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.operations.standard.KCUpdateDeviceIdFromGoogleAccountOperation
import com.evdarix.lib.mlkc.utilities.general.KCMD5
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KCUpdateDeviceIdTest {

    @Test
    fun pickedAccountBecomesTheDeviceIdAndListenersHearTheEnd() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS)
        val ctx = KCContext(app)
        // setup() takes the activity through create, start and resume, and the account picker is
        // then started from it.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val heard = mutableListOf<String>()
        ctx.addListener(object : KCUpdateDeviceIdFromGoogleAccountOperation.ContextListener {
            // Each callback is invoked at once, so the operation can go on past that step.
            override fun contextWillStartUpdatingDeviceIdFromGoogleAccount(operation: KCUpdateDeviceIdFromGoogleAccountOperation, callback: () -> Unit) { heard.add("start"); callback() }
            override fun contextDidFinishUpdatingDeviceIdFromGoogleAccount(operation: KCUpdateDeviceIdFromGoogleAccountOperation, callback: () -> Unit) { heard.add("finish"); callback() }
            override fun contextDidFailToUpdateDeviceIdFromGoogleAccount(operation: KCUpdateDeviceIdFromGoogleAccountOperation, callback: () -> Unit) { heard.add("fail"); callback() }
        })

        // True here, but false at the end once the device id has been set from an account.
        assertTrue(ctx.updateDeviceIdFromGoogleAccountIfNeeded())
        shadowOf(Looper.getMainLooper()).idle()
        // The request code the picker is started with must be passed back to onActivityResult
        // below.
        assertEquals(101, shadowOf(activity).nextStartedActivityForResult.requestCode)

        KCUpdateDeviceIdFromGoogleAccountOperation.onActivityResult(ctx, 101, Activity.RESULT_OK,
            Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "reader@example.com"))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("start", "finish"), heard)
        // KCMD5.encode of the salt string followed by the account name is what the context now
        // reports as the device id.
        assertEquals(KCMD5.encode("DEVICE_ID_SALT_PLACEHOLDER" + "reader@example.com"), ctx.settings.getDeviceId(ctx))
        assertFalse(ctx.updateDeviceIdFromGoogleAccountIfNeeded())
    }
}
