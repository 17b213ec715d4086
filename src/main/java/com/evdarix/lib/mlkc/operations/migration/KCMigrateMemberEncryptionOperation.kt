/*
 * Re-encrypts stored member passwords from an older cipher format into the format produced by
 * Cryptography. execute posts the work to the context's background handler, where one Realm
 * transaction walks all KCMember rows. Each row with a password that decryptPassword cannot yet
 * read is decrypted with the key and IV string resources and stored again through encryptData.
 * After the commit the operation reports success with an empty Response.
 */
package com.evdarix.lib.mlkc.operations.migration

import com.evdarix.lib.mlkc.R
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.model.KCMember
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.general.Cryptography
import com.evdarix.lib.mlkc.utilities.general.KCObfuscator

class KCMigrateMemberEncryptionOperation(context: KCContext) :
        KCBaseOperation<KCMigrateMemberEncryptionOperation, KCMigrateMemberEncryptionOperation.Response>(context, Worker.BACKGROUND) {

    override fun execute() {
        mKCCtx.backgroundHandler.post {
            reencryptMemberPasswords(this)
        }
    }

    override fun finish() {

    }

    companion object {

        private val TAG = KCMigrateMemberEncryptionOperation::class.java.simpleName

        private fun reencryptMemberPasswords(operation: KCMigrateMemberEncryptionOperation) {
            var realm = Utils.getRealmInstance()
            realm.beginTransaction()
            val members = realm.where(KCMember::class.java).findAll()
            val cryptography = Cryptography(operation.mKCCtx.androidContext)

            for (member in members) {
                // Members with a null rawPassword are skipped.
                val rawPassword: String = member.rawPassword ?: continue
                // A password already in today's format is migrated no more.
                if (member.decryptPassword(operation.mKCCtx.androidContext) != null) continue
                val cipherIV = operation.mKCCtx.androidContext.getString(R.string.cipher_iv)
                // When the old-format decryption returns null, the member is left as it is.
                val decryptedPassword = KCObfuscator.decrypt(operation.mKCCtx.androidContext.getString(R.string.cipher_key), cipherIV, rawPassword) ?: continue
                try {
                    // A failing encryption is only printed and the old value stays, so one bad row
                    // does not stop the rest of the transaction.
                    member.rawPassword = cryptography.encryptData(decryptedPassword)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            realm.commitTransaction()
            // Success is reported even when some rows were skipped or failed.
            operation.triggerSuccess(Response())
        }

    }

    class Response
}
