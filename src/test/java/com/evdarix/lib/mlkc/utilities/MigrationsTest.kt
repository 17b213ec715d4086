/*
 * Checks that Migrations upgrades a Realm file written at schema version 3 to version 9 without
 * losing its stored feed articles, and leaves their surtitle null. The test writes one article
 * under a version-3 configuration, closes that Realm, then reopens the same file name at version 9
 * with Migrations attached, so the migration runs on the second open.
 */
package com.evdarix.lib.mlkc.utilities

import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmObject
import io.realm.annotations.RealmModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MigrationsTest {

    // Stored classes as a version 3 file holds them, named as Migrations looks them up.
    open class KCTitle : RealmObject() {
        var objectId: String? = null
    }

    open class KCTicket : RealmObject() {
        var objectId: String? = null
    }

    open class KCFeedArticle : RealmObject() {
        var mid: String? = null
        /**
         * After the migration the test expects null in this field, not this default.
         */
        var surtitle: String? = "kept"
    }

    @RealmModule(classes = [KCTitle::class, KCTicket::class, KCFeedArticle::class])
    class Module

    @Test
    fun aVersion3FileRunsTheStepsFrom4AndStoredArticlesGetANullSurtitle() {
        val name = "migrations-test.realm"
        // use closes the version-3 instance before the second getInstance, so the reopening at
        // another schema version does not meet an instance still open on the file.
        Realm.getInstance(RealmConfiguration.Builder().name(name).schemaVersion(3).modules(Module()).build()).use {
            it.executeTransaction { realm -> realm.createObject(KCFeedArticle::class.java).mid = "a1" }
        }

        val current = RealmConfiguration.Builder().name(name).schemaVersion(9).modules(Module()).migration(Migrations()).build()
        Realm.getInstance(current).use { realm ->
            val article = realm.where(KCFeedArticle::class.java).equalTo("mid", "a1").findFirst()!!
            assertNull(article.surtitle)
            // Exactly one article remains: the migration keeps the stored row and adds none.
            assertEquals(1, realm.where(KCFeedArticle::class.java).findAll().size)
        }
    }
}
