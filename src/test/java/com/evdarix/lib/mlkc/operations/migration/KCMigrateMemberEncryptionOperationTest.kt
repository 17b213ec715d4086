/*
 * Checks that KCMigrateMemberEncryptionOperation encrypts again a member password stored in the
 * former format, so that decryptPassword returns the clear text. A password already written by
 * encryptPassword must be left exactly as it was. The test builds the former value itself, stores
 * both members in one transaction, enqueues the operation and polls the main looper for its single
 * result.
 */
package com.evdarix.lib.mlkc.operations.migration

import android.os.Looper
import android.util.Base64
import com.evdarix.lib.mlkc.R
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.model.KCMember
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.general.KCRealm
import com.evdarix.lib.mlkc.utilities.useTransaction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class KCMigrateMemberEncryptionOperationTest {

    @Test
    fun formerPasswordsAreEncryptedAgainWithCryptographyOnce() {
        val app = RuntimeEnvironment.getApplication()
        // The former format: AES/CBC with the library key and IV, in Base64.
        val former = Cipher.getInstance("AES/CBC/PKCS5Padding").run {
            // Key and IV come from string resources as raw bytes, so AES needs a key of 16, 24 or
            // 32 bytes and an IV of 16 bytes.
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(app.getString(R.string.cipher_key).toByteArray(), "AES"),
                IvParameterSpec(app.getString(R.string.cipher_iv).toByteArray()))
            // NO_WRAP keeps the Base64 text on one line without line breaks.
            Base64.encodeToString(doFinal("s3cret".toByteArray()), Base64.NO_WRAP)
        }
        Utils.getRealmInstance().useTransaction { realm ->
            KCRealm.createWithObjectId(realm, KCMember::class.java).apply { mid = "migrated"; rawPassword = former }
            // encryptPassword writes rawPassword in the current format, which the migration must
            // recognise and skip.
            KCRealm.createWithObjectId(realm, KCMember::class.java).apply { mid = "current"; encryptPassword(app, "today") }
        }
        // Read before the operation runs, to compare with the value afterwards.
        val current = Utils.getRealmInstance().where(KCMember::class.java).equalTo("mid", "current").findFirst()!!.rawPassword

        val context = KCContext(app)
        val results = mutableListOf<Any?>()
        val operation = KCMigrateMemberEncryptionOperation(context)
        operation.setListener(object : KCBaseOperation.Listener<KCMigrateMemberEncryptionOperation, KCMigrateMemberEncryptionOperation.Response> {
            override fun onSuccess(operation: KCMigrateMemberEncryptionOperation, response: KCMigrateMemberEncryptionOperation.Response) { results.add(response) }
            override fun onFailure(operation: KCMigrateMemberEncryptionOperation, error: KCBaseOperation.Error) { results.add(error) }
        })
        context.enqueueOperation(operation)
        // Polls for up to ten seconds, sleeping so the worker can run and idling the main looper,
        // where the listener is called.
        val deadline = System.currentTimeMillis() + 10_000
        while (results.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }

        // single() also fails if the listener was called more than once.
        assertTrue(results.single() is KCMigrateMemberEncryptionOperation.Response)
        val member = Utils.getRealmInstance().where(KCMember::class.java).equalTo("mid", "migrated").findFirst()!!
        assertEquals("s3cret", member.decryptPassword(app))
        // A password in today's format is not taken for the former one.
        assertEquals(current, Utils.getRealmInstance().where(KCMember::class.java).equalTo("mid", "current").findFirst()!!.rawPassword)
        // The run must leave no log entries under this tag.
        assertTrue(ShadowLog.getLogsForTag("KCObfuscator").isEmpty())
    }
}
