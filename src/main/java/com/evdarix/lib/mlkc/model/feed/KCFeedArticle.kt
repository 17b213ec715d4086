package com.evdarix.lib.mlkc.model.feed

import com.evdarix.lib.mlkc.utilities.general.KCJSON
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

/**
 * Realm model of a feed article. rawUserInfo holds JSON options, such as {"webview":true}.
 */
open class KCFeedArticle : RealmObject() {

    @PrimaryKey
    open var mid: String = ""

    open var title: String? = null

    open var surtitle: String? = null

    open var abs: String? = null

    open var isFree: Boolean = false

    open var isPreview: Boolean = false

    open var author: String? = null

    open var content: String? = null

    open var contentType: String? = null

    open var publicationDate: Date? = null

    open var rawContentUrl: String? = null

    open var rawImageUrl: String? = null

    open var rawImageLegend: String? = null

    open var rawUserInfo: String? = null

    open var audioUrl: String? = null

    open var videoUrl: String? = null

    open var position: Int = 0

    open var page: Int = 0

    open var disabled: Boolean = false

    /** Another name of disabled (no field of its own). */
    var isDisabled: Boolean
        get() = disabled
        @JvmName("setIsDisabled")
        set(value) {
            disabled = value
        }

    open var feed: KCFeed? = null

    companion object {

        /**
         * @return the parsed rawUserInfo, or null when there is none or it is not a JSON object.
         */
        @JvmStatic
        fun getInfo(article: KCFeedArticle): Map<String, Any>? =
            article.rawUserInfo?.let { runCatching { KCJSON.fromJSON(it) }.getOrNull() }
    }
}
