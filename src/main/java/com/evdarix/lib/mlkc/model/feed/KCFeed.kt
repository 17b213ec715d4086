package com.evdarix.lib.mlkc.model.feed

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Realm model of a news feed (RSS/Atom source or feed category), with its articles.
 */
open class KCFeed : RealmObject() {

    @PrimaryKey
    open var mid: String = ""

    open var title: String? = null

    open var disabled: Boolean = false

    open var position: Int = 0

    open var rawContentUrl: String? = null

    open var isFree: Boolean = false

    open var rawUserInfo: String? = null

    open var articles: RealmList<KCFeedArticle> = RealmList()
}
