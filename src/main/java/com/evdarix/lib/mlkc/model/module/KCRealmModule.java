package com.evdarix.lib.mlkc.model.module;

import com.evdarix.lib.mlkc.model.KCCategory;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueArticle;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.KCProduct;
import com.evdarix.lib.mlkc.model.KCRight;
import com.evdarix.lib.mlkc.model.KCSetting;
import com.evdarix.lib.mlkc.model.KCTerm;
import com.evdarix.lib.mlkc.model.KCTicket;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.model.Tag;
import com.evdarix.lib.mlkc.model.feed.KCFeed;
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle;

import io.realm.annotations.RealmModule;

/**
 * The Realm schema of the library (Utils.realmConfiguration).
 */
@RealmModule(library = true, classes = {
        KCTitle.class, KCVersion.class, KCIssue.class, KCIssueRelease.class, KCIssueArticle.class,
        KCTicket.class, KCTerm.class, KCProduct.class, KCRight.class, KCMember.class,
        KCCategory.class, KCSetting.class, Tag.class, KCFeed.class, KCFeedArticle.class
})
public class KCRealmModule {
}
