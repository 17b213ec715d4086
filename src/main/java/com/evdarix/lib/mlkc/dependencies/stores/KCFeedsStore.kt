/*
 * Stores feeds in Realm and returns detached copies. saveFeeds runs two transactions in order.
 * First it deletes feeds already disabled and marks all the rest disabled. Then it matches each
 * incoming feed by title, or creates it with a new id, and overwrites its fields. The disabled
 * flag is copied from the incoming feed rather than reset, and a feed missing from one save is
 * deleted at the start of the next.
 */
package com.evdarix.lib.mlkc.dependencies.stores

import com.evdarix.lib.mlkc.model.feed.KCFeed
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.general.KCRealm
import com.evdarix.lib.mlkc.utilities.useTransaction
import io.realm.Realm
import io.realm.Sort

/**
 * Implementation of Feeds Store based on a Realm DB.
 */
class KCFeedsStore : IFeedsStore {

  override fun getFeedFromId(id: String): KCFeed? {
    val realm = Utils.getRealmInstance()
    val storedFeed = realm.where(KCFeed::class.java)
      .equalTo("mid", id)
      .findFirst()

    val item = if (storedFeed != null) realm.copyFromRealm(storedFeed) else null
    realm.close()
    return item
  }

  /**
   * Same lookup as the articles store's id lookup, returning a detached copy or null.
   */
  override fun getFeedArticleFromId(id: String): KCFeedArticle? {
    val realm = Utils.getRealmInstance()
    val storedArticle = realm.where(KCFeedArticle::class.java)
      .equalTo("mid", id)
      .findFirst()

    val item = if (storedArticle != null) realm.copyFromRealm(storedArticle) else null
    realm.close()
    return item
  }

  override fun saveFeeds(feeds: List<KCFeed>) {
    disableAllFeeds()
    val realm = Utils.getRealmInstance()
    realm.useTransaction { upsertFeeds(feeds, it) }
  }

  /**
   * Example: feeds at positions 2, 0 and 1, where position 1 is disabled, come back as 0 then 2
   * when both flags are true.
   */
  override fun getAllFeeds(sorted: Boolean, enabledOnly: Boolean): List<KCFeed> {
    val realm = Utils.getRealmInstance()

    var query = realm.where(KCFeed::class.java)
    if (sorted) {
      query = query.sort("position", Sort.ASCENDING)
    }
    val results = (if (enabledOnly) query.equalTo("disabled", false) else query).findAll()
    val items = if (results != null) realm.copyFromRealm(results) else emptyList()
    realm.close()
    return items!!
  }

  private fun disableAllFeeds() {
    val realm = Utils.getRealmInstance()
    realm.useTransaction { markAllFeedsDisabled(it) }
  }

  companion object {

    /**
     * Order matters: deleting after marking would remove every feed.
     */
    private fun markAllFeedsDisabled(realm: Realm) {
      val disabledFeeds = realm.where(KCFeed::class.java)
        .equalTo("disabled", true)
        .findAll()
      disabledFeeds.deleteAllFromRealm()

      val enabledFeeds = realm.where(KCFeed::class.java)
        .findAll()
      enabledFeeds.forEach {
        it.disabled = true
      }
    }

    private fun upsertFeeds(feeds: List<KCFeed>, realm: Realm) {
      feeds.forEach { feed ->
        var storedFeed = realm.where(KCFeed::class.java)
          .equalTo("title", feed.title)
          .findFirst()

        val newFeed = storedFeed ?: KCRealm.createWithObjectId(realm, KCFeed::class.java) as KCFeed

        with(newFeed) {
          title = feed.title
          disabled = feed.disabled
          position = feed.position
          rawContentUrl = feed.rawContentUrl
        }
      }
    }
  }
}
