/*
 * Saves a connected member through a MemberStore backed by a private SharedPreferences file and a
 * DateManager, then reads it back. The stored raw password must differ from the clear one yet
 * decrypt to it, and the info map must be kept.
 */
package com.evdarix.lib.mlkc.dependencies.stores

import android.content.Context
import com.evdarix.lib.mlkc.dependencies.managers.device.DateManager
import com.evdarix.lib.mlkc.dependencies.stores.member.MemberStore
import com.evdarix.lib.mlkc.model.KCMember
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MemberStoreTest {

    @Test
    fun theConnectedMemberKeepsItsPasswordEncrypted() {
        val context = RuntimeEnvironment.getApplication()
        val store = MemberStore(context.getSharedPreferences("member", Context.MODE_PRIVATE), DateManager())

        // Both calls return Rx types, and blockingAwait and blockingGet make the save finish
        // before the read starts.
        store.saveConnectedMember("reader@example.org", "s3cret", "member-1", mapOf("id_partner" to "p1"), context)
            .blockingAwait()

        val member = store.getConnectedMember().blockingGet()
        assertEquals("member-1", member.mid)
        assertNotEquals("s3cret", member.rawPassword)
        assertEquals("s3cret", member.decryptPassword(context))
        assertEquals("p1", KCMember.getInfo(member)?.get("id_partner"))
    }
}
