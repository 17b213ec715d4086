/*
 * Stores feed articles in Realm and hands callers detached copies, so results stay usable after
 * the instance is closed. Saving a feed's articles runs two transactions in order. First every
 * stored article of that feed is marked disabled, after the ones already disabled are deleted.
 * Then each incoming article is matched to a stored record or created, and its fields are
 * overwritten, which enables it again. An article missing from one save therefore stays disabled,
 * and is deleted at the start of the next save of the same feed.
 */
package com.evdarix.lib.mlkc.dependencies.stores

import com.evdarix.lib.mlkc.model.feed.KCFeed
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.general.KCRealm
import com.evdarix.lib.mlkc.utilities.useTransaction
import io.realm.Realm

/**
 * Implementation of Articles Store based on a Realm DB.
 */
class KCArticlesStore : IArticlesStore {

  /**
   * Returns a copy taken before the instance is closed, or null when no article has this mid.
   */
  override fun getArticleFromId(id: String): KCFeedArticle? {
    val realm = Utils.getRealmInstance()
    val storedArticle = realm.where(KCFeedArticle::class.java)
      .equalTo("mid", id)
      .findFirst()

    val item = if (storedArticle != null) realm.copyFromRealm(storedArticle) else null
    realm.close()
    return item
  }

  /**
   * Searches across all feeds, so when several feeds hold the same title, whichever match the
   * query finds first is returned.
   */
  override fun getArticleFromTitle(title: String): KCFeedArticle? {
    val realm = Utils.getRealmInstance()
    val storedArticle = realm.where(KCFeedArticle::class.java)
      .equalTo("title", title)
      .findFirst()

    val item = if (storedArticle != null) realm.copyFromRealm(storedArticle) else null
    realm.close()
    return item
  }

  /**
   * Upserts one article without disabling the feed's other articles; result starts as the input
   * and is replaced by the copy made inside the transaction.
   */
  override fun saveArticle(feed: KCFeed?, article: KCFeedArticle): KCFeedArticle {
    var result = article
    val realm = Utils.getRealmInstance()
    realm.useTransaction { result = upsertArticle(article, it) }

    return result
  }

  override fun saveArticles(feed: KCFeed?, articles: List<KCFeedArticle>) {
    // Disabling must come first: the upsert then sets disabled to false on each incoming article,
    // so only articles absent from the list stay disabled. A null feed skips this step.
    feed?.let {
      disableArticlesOfFeed(it)
    }
    val realm = Utils.getRealmInstance()
    realm.useTransaction { upsertArticles(articles, it) }
  }

  private fun disableArticlesOfFeed(feed: KCFeed) {
    val realm = Utils.getRealmInstance()
    realm.useTransaction { disableFeedArticles(feed, it) }
  }

  companion object {

    /**
     * Example: saves listing A,B then B,C leave A disabled after the second save, and the third
     * save of this feed deletes A before upserting its own list.
     */
    private fun disableFeedArticles(feed: KCFeed, realm: Realm) {
      val disabledFeedArticles = realm.where(KCFeedArticle::class.java)
          .equalTo("feed.mid", feed.mid)
          .equalTo("disabled", true)
          .findAll()
      // Deleting before re-marking matters: with the steps swapped, every article of the feed
      // would be deleted.
      disabledFeedArticles.deleteAllFromRealm()

      val activeFeedArticles = realm.where(KCFeedArticle::class.java)
        .equalTo("feed.mid", feed.mid)
        .findAll()
      activeFeedArticles.forEach {
        it.disabled = true
      }
    }

    private fun upsertArticle(article: KCFeedArticle, realm: Realm): KCFeedArticle {
      val storedArticle = findStoredArticle(article, realm)
      val newArticle = storedArticle ?: createArticle(article, realm)

      newArticle.setFieldsValuesFromArticle(article, realm)
      // copyFromRealm detaches the managed record so it can be returned after the transaction
      // ends.
      return realm.copyFromRealm(newArticle)
    }

    /**
     * Same matching and overwrite as upsertArticle, applied in list order with no copies returned.
     */
    private fun upsertArticles(articles: List<KCFeedArticle>, realm: Realm) {
      articles.forEach { article ->
        val storedArticle = findStoredArticle(article, realm)
        val newArticle = storedArticle ?: createArticle(article, realm)

        newArticle.setFieldsValuesFromArticle(article, realm)
      }
    }

    /**
     * Articles are matched by the feed entry's id; one without an id by title within its feed, so
     * the same title can be stored once per feed.
     */
    private fun findStoredArticle(article: KCFeedArticle, realm: Realm): KCFeedArticle? {
      if (article.mid.isNotEmpty()) {
        return realm.where(KCFeedArticle::class.java).equalTo("mid", article.mid).findFirst()
      }
      return realm.where(KCFeedArticle::class.java)
        .equalTo("title", article.title)
        .equalTo("feed.mid", article.feed?.mid)
        .findFirst()
    }

    /** A new stored article under the entry's id, or a new id when the entry has none. */
    private fun createArticle(article: KCFeedArticle, realm: Realm): KCFeedArticle =
      if (article.mid.isNotEmpty()) realm.createObject(KCFeedArticle::class.java, article.mid)
      else KCRealm.createWithObjectId(realm, KCFeedArticle::class.java) as KCFeedArticle

    /**
     * mid is not copied: it is the primary key the record was created with.
     */
    private fun KCFeedArticle.setFieldsValuesFromArticle(article: KCFeedArticle, realm: Realm) {
      this.title = article.title
      this.surtitle = article.surtitle
      this.abs = article.abs
      this.isFree = article.isFree
      this.isPreview = article.isPreview
      this.author = article.author
      this.content = article.content
      this.publicationDate = article.publicationDate
      this.rawContentUrl = article.rawContentUrl
      this.rawImageUrl = article.rawImageUrl
      this.rawImageLegend = article.rawImageLegend
      this.rawUserInfo = article.rawUserInfo
      this.audioUrl = article.audioUrl
      this.videoUrl = article.videoUrl
      this.position = article.position
      this.page = article.page
      this.disabled = false
      this.contentType = article.contentType
      // Links the record to the stored feed with the same mid; the link is null when no stored
      // feed has that mid.
      this.feed = realm.where(KCFeed::class.java).equalTo("mid", article.feed?.mid).findFirst()
    }
  }
}
