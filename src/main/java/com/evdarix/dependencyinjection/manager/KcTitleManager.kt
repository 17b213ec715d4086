/*
 * Writes catalog titles into Realm and picks which catalog titles are eligible for auto-download.
 * Titles are reused or created by mid, and only fields the response provides are overwritten.
 * Selection reads per-title and global settings through KCSetting.
 */
package com.evdarix.dependencyinjection.manager

import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.model.KCSetting
import com.evdarix.lib.mlkc.model.KCTitle
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.general.KCRealm
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.networking.v4.model.dto.title.TitleV4Response
import io.realm.Realm

object KcTitleManager {
    val TAG: String = KcTitleManager::class.java.simpleName

    /**
     * Modifies managed objects, so the caller must hold a write transaction on realm, as
     * saveCompiledResponseToDB does.
     */
    fun createOrUpdateRealmTitle(
            realm: Realm,
            titleResponse: TitleV4Response,
            titlePosition: Int?
    ): KCTitle {
        val dbTitle = getOrCreateRealmTitle(realm, titleResponse.mid)
        // Marked in the catalog even when every optional field is null.
        dbTitle.inCatalog = true

        titleResponse.title?.let { dbTitle.name = it }
        titleResponse.periodicity?.let { dbTitle.periodicity = it }
        titleResponse.description?.let { dbTitle.info = it }
        // A null position keeps the stored one.
        titlePosition?.let { dbTitle.position = it }

        return dbTitle
    }

    /**
     * Queries by the literal field name "mid" and creates a new object only when no title with
     * that mid exists.
     */
    fun getOrCreateRealmTitle(realm: Realm, titleMid: String) =
            realm.where(KCTitle::class.java).equalTo("mid", titleMid).findFirst()
                    ?: KCRealm.createWithObjectId(realm, KCTitle::class.java).apply {
                        this.mid = titleMid
                    }

    /**
     * When the option to auto-download the selected issues is activated, the titles in the catalog
     * whose checkbox is checked can be auto-downloaded.
     * <p>
     * Otherwise, the first title can be auto-downloaded when the option to auto-download the last issue is activated
     * </p>
     */
    fun getTitlesForAutoDownload(
            kcContext: KCContext,
            settingsShowAutoDownloadLastIssueTitlePicker: Boolean
    ): List<KCTitle> =
            when {
                // The picker setting takes precedence, and the global flag is not consulted in
                // this branch.
                settingsShowAutoDownloadLastIssueTitlePicker -> {
                    Log.d(TAG, "getTitlesForAutoDownload: auto-download the selected issues")

                    val titles = ArrayList<KCTitle>()

                    Utils.getRealmInstance().where(KCTitle::class.java)
                            .equalTo("inCatalog", true)
                            .findAll()
                            .forEach {
                                // Settings are keyed per title, so mid "abc" reads
                                // "auto_download_title_abc". Only a value whose toBoolean is true
                                // selects the title, so a missing setting or "yes" skips it.
                                if (KCSetting.getSetting(
                                                kcContext,
                                                AUTO_DOWNLOAD_TITLE_PREFIX + it.mid
                                        )?.toBoolean() == true
                                ) {
                                    titles.add(it)
                                }
                            }

                    titles
                }

                KCSetting.getSetting(kcContext, AUTO_DOWNLOAD_TITLE)?.toBoolean() == true -> {
                    Log.d(TAG, "getTitlesForAutoDownload: auto-download the last issue")
                    // Picks the single catalog title with the lowest position. Empty when no
                    // catalog title exists.
                    Utils.getRealmInstance().where(KCTitle::class.java)
                            .equalTo("inCatalog", true).sort("position")
                            .findFirst()?.let { listOf(it) } ?: emptyList()
                }

                else -> {
                    Log.d(TAG, "getTitlesForAutoDownload: no issue to auto-download")
                    emptyList()
                }
            }

    fun removeAllTitlesFromCatalog(realm: Realm) {
        val dbTitles = realm.where(KCTitle::class.java).findAll()
        dbTitles.forEach {
            it.inCatalog = false
        }

        // Writes the changed titles back, which needs a write transaction already open on realm.
        realm.copyToRealmOrUpdate(dbTitles)
    }

    const val AUTO_DOWNLOAD_TITLE_PREFIX = "auto_download_title_"
    const val AUTO_DOWNLOAD_TITLE ="AUTO_DOWNLOAD_TITLE"
}
