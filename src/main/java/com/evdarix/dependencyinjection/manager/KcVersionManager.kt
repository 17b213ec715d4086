/*
 * Stores version records from a network response as Realm KCVersion objects and picks which
 * version a user sees for a title. getOrCreateRealmVersion finds or creates a version by mid, and
 * createOrUpdateRealmVersion builds on it to flag the version as in the catalog and copy over the
 * fields that are not null. removeAllVersionsFromCatalog clears that flag on every version, so if
 * it runs before a round of createOrUpdateRealmVersion calls, only the versions re-created in that
 * round stay flagged. getUserVersion resolves a title's version from a saved preference, then the
 * main version, then the lowest position.
 */
package com.evdarix.dependencyinjection.manager

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.evdarix.lib.mlkc.model.KCTitle
import com.evdarix.lib.mlkc.model.KCVersion
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.general.KCRealm
import com.evdarix.networking.v4.model.dto.version.VersionV4Response
import io.realm.Realm

object KcVersionManager {

    /**
     * The preference key is this prefix followed by the title's mid, e.g. a title with mid "abc"
     * uses "version_abc".
     */
    const val SP_VERSION_PREFIX = "version_"

    /**
     * Returns the first stored version with this mid, or creates one and sets only its mid.
     * Creating the object needs an open Realm write transaction.
     */
    fun getOrCreateRealmVersion(realm: Realm, versionMid: String): KCVersion {
        val currentVersion = realm
            .where(KCVersion::class.java)
            .equalTo("mid", versionMid)
            .findFirst()
        return if (currentVersion != null)
            currentVersion
        else {
            val newRealmVersion =
                KCRealm.createWithObjectId(realm, KCVersion::class.java)
            newRealmVersion.mid = versionMid
            newRealmVersion
        }
    }

    fun createOrUpdateRealmVersion(
        realm: Realm,
        versionResponse: VersionV4Response,
        versionPosition: Int? = null,
        parentTitle: KCTitle? = null
    ): KCVersion {
        val realmVersion = getOrCreateRealmVersion(realm, versionResponse.mid)
        // Re-flags the version, undoing a prior removeAllVersionsFromCatalog for it.
        realmVersion.inCatalog = true

        // Null arguments or null response fields leave stored values as they are, so a partial
        // response never erases a name, position, main flag or parent.
        versionPosition?.let { realmVersion.position = it }
        versionResponse.name?.let { realmVersion.name = it }
        versionResponse.isMain()?.let { realmVersion.isMainVersion = it }
        parentTitle?.let { realmVersion.parentTitle = it }

        return realmVersion
    }

    /**
     * Returns the first hit of three lookups, or null when the title has no version in the
     * catalog.
     */
    fun getUserVersion(sharedPreferences: SharedPreferences, title: KCTitle): KCVersion? {
        val prefKey = "$SP_VERSION_PREFIX${title.mid}"
        val realmInstance = Utils.getRealmInstance()

        // check for version in sp
        sharedPreferences.getString(prefKey, null)?.let { versionMid ->
            realmInstance.where(KCVersion::class.java)
                .equalTo("mid", versionMid).equalTo("inCatalog", true)
                .findFirst()?.let { return it }
        }

        // check for version where isMainVersion == true
        val main = true
        // The remaining lookups are limited to versions whose parent is this title.
        val mainVersionMid = realmInstance.where(KCVersion::class.java)
            .equalTo("parentTitle.objectId", title.objectId)
            .equalTo("inCatalog", main)
            .equalTo("isMainVersion", main).findFirst()
        if (mainVersionMid != null) {
            return mainVersionMid
        }

        // check for version that is in catalog with the lowest position
        return realmInstance.where(KCVersion::class.java)
            .equalTo("parentTitle.objectId", title.objectId)
            .equalTo("inCatalog", true)
            .findAll()
            .sort("position").firstOrNull()
    }

    fun getUserVersion(context: Context, title: KCTitle): KCVersion? {
        val defaultSharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(context)
        return getUserVersion(defaultSharedPreferences, title)
    }

    /**
     * Versions are kept but unflagged, and this needs an open write transaction.
     */
    fun removeAllVersionsFromCatalog(realm: Realm) {
        val allVersions = realm.where(KCVersion::class.java).findAll()
        allVersions.forEach { it.inCatalog = false }
    }
}
