/*
 * Adapts the base configuration for this app: it appends an experts web-view entry to the bottom
 * menu, pins the feeds item to a fixed index and sends custom menu clicks to the experts dialog.
 * It also sets how a feed article's source and date line is built, when the article opens in an
 * authenticated web view and how its link is shared.
 */
package com.evdarix.app;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ShareCompat;

import com.evdarix.app.generated.BaseConfiguration;
import com.evdarix.app.webview.AuthenticatedWebViewFragment;
import com.evdarix.app.webview.experts.ExpertsWebViewDialogFragment;
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle;
import com.evdarix.mlks.config.menu.KSMenuConfiguration;
import com.evdarix.mlks.config.menu.KSMenuItem;
import com.evdarix.mlks.config.menu.KSMenuTypeItem;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.core.utilities.KSDateFormatter;
import com.evdarix.mlks.module.home.HomeContract;
import com.evdarix.mlks.module.home.models.HomeMenuItemModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppConfiguration extends BaseConfiguration {

    @NonNull
    @Override
    public KSMenuConfiguration initMenuConfiguration() {
        return new KSMenuConfiguration(this) {
            @NonNull
            @Override
            public List initBottomMenu() {
                // Copies the base items into a new list before appending, so the base list is left
                // unchanged; the experts item always comes last.
                List bottomMenuItems = new ArrayList<>(super.initBottomMenu());
                bottomMenuItems.add(ExpertsWebViewDialogFragment.Companion.getMenuItem());
                return bottomMenuItems;
            }

            @Override
            public void modifyItem(KSMenuItem item) {
                // FEEDS items get index 5 and skip the base handling altogether; every other type
                // keeps the base behaviour.
                if (item.getType() == KSMenuTypeItem.FEEDS) {
                    item.setIndex(5);
                } else {
                    super.modifyItem(item);
                }
            }
        };
    }

    @Override
    public void onCustomNavigationClicked(HomeMenuItemModel menuItem, HomeContract.Navigation navigation) {
        ExpertsWebViewDialogFragment.Companion.onMenuItemClicked(menuItem, navigation);
    }

    @NonNull
    @Override
    public String rssItemDateText(KSRootActivity activity, KCFeedArticle article) {
        // Trace: a source of "news\n" becomes "NEWS", then "NEWS - ", then "NEWS - " plus the
        // today/yesterday date; an empty source gives only the date, and a null date returns "NEWS
        // - " with the trailing separator.
        String source = activity.getAppConfiguration().rssExtractArticleSource(article).replace("\n","").toUpperCase();
        if (!source.equals("")) {
            source += " - ";
        }
        if (article.getPublicationDate() != null) {
            return source + KSDateFormatter.getInstance().formatToYesterdayOrToday(activity, article.getPublicationDate());
        }
        return source;
    }

    @Nullable
    @Override
    public Boolean rssOpenWebView(KCFeedArticle article, KSRootActivity activity) {
        // Returns null only after pushing the web view fragment; a missing info map, a missing
        // "webview" key or a false value all return false, and the cast expects that value to be a
        // Boolean.
        Map<String, Object> options = KCFeedArticle.Companion.getInfo(article);
        if (options == null) {
            return false;
        }
        Object open = options.getOrDefault("webview", null);
        if (open == null) {
            return false;
        }
        if ((Boolean)open) {
            activity.pushFragmentToBackStack(
                    AuthenticatedWebViewFragment.Companion.newInstance(
                            article.getRawContentUrl(),
                            article.getTitle()
                    )
            );
            return null;
        } else {
            return false;
        }
    }

    @Override
    public void rssShareArticle(KSRootActivity activity, KCFeedArticle article) {
        // Shares the article's raw content URL as plain text through the system chooser.
        new ShareCompat.IntentBuilder(activity)
                .setText(article.getRawContentUrl())
                .setType("text/plain")
                .startChooser();
    }
}
