/*
 * Defines the event record that the app's observers receive: an `Event` type paired with an
 * optional map of extra values keyed by name. Observers switch on `getEvent()` and then read
 * entries from `getInfos()` by key, casting each value to the type they expect. Both fields are
 * final, so an instance never changes which type or map it carries once it is built.
 * `Event.allEvents()` gives a fresh array of the constants in declaration order.
 */
package com.evdarix.mlks.core.events;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Value holder published to `Observer<KSEvent>` subscribers. The exposed fields and the getters
 * return the same references.
 */
public class KSEvent {

    public final Event event;
    /**
     * Extra values for the event, keyed by name. It may be null per the constructor annotation.
     * Each key's value type is a contract between publisher and observer: for example, the stats
     * observer casts "release" to `KCIssueRelease` and "page" to `int`, so a different type there
     * fails with a cast exception.
     */
    public final Map<String, Object> infos;

    /**
     * event types
     */
    public enum Event {
        // app events
        APP_FIRST_START,
        APP_CREATE,
        APP_N_LAUNCH,
        APP_START,
        APP_RESUME,
        APP_PAUSE,
        APP_STOP,
        APP_ON_BACK_PRESSED,
        // kiosk events
        KIOSK_PRESENT_CATALOG,
        KIOSK_PRESENT_OFFERS,
        KIOSK_PRESENT_CATEGORY,
        KIOSK_PRESENT_KIOSK,
        KIOSK_PRESENT_TITLE,
        KIOSK_PRESENT_ISSUE,
        KIOSK_PRESENT_VERSION,
        KIOSK_OPEN_DRAWER,
        // core events
        CORE_PRESENT_LOGIN,
        CORE_PRESENT_ACCOUNT,
        CORE_PRESENT_SETTINGS,
        CORE_PRESENT_ABOUT,
        CORE_PRESENT_READER,
        CORE_START_DOWNLOAD,
        CORE_FAIL_DOWNLOAD,
        CORE_PAUSE_DOWNLOAD,
        CORE_FINISH_DOWNLOAD,
        CORE_START_PURCHASE_ISSUE,
        CORE_CANCEL_PURCHASE_ISSUE,
        CORE_FAIL_PURCHASE_ISSUE,
        CORE_FINISH_PURCHASE_ISSUE,
        CORE_START_PURCHASE_TERM,
        CORE_CANCEL_PURCHASE_TERM,
        CORE_FAIL_PURCHASE_TERM,
        CORE_FINISH_PURCHASE_TERM,
        CORE_FINISH_LOGIN,
        CORE_FAIL_LOGIN,
        CORE_FINISH_LOGOUT,
        CORE_CANCELLED_LOGIN,
        // library events
        LIBRARY_PRESENT_LOCAL,
        LIBRARY_PRESENT_REMOTE,
        LIBRARY_DELETE_ISSUE,
        // settings events
        SETTINGS_ADD_AUTODOWNLOAD_TITLE,
        SETTINGS_REMOVE_AUTODOWNLOAD_TITLE,
        // reader events
        READER_OPEN,
        READER_CLOSE,
        READER_MOVE_TO_PAGE,
        READER_READ_PAGE,
        READER_OPEN_ARTICLE,
        READER_CLOSE_ARTICLE,
        READER_SWIPE_ARTICLE,
        READER_OPEN_SLIDESHOW,
        READER_OPEN_VIDEO,
        READER_OPEN_LINK,
        READER_OPEN_HTML5,
        // catalog events
        CATALOG_ON_CLICK_TITLE,
        CATALOG_ON_CLICK_CATEGORY_DETAIL,
        CATEGORY_DETAIL_ON_CLICK_TITLE,
        CATALOG_ON_CLICK_FAVORITE,
        // title events
        TITLE_ON_CLICK_FRONT_ISSUE_VIEW,
        TITLE_ON_CLICK_OTHER_ISSUE,
        TITLE_ON_CLICK_PREVIEW,
        TITLE_ON_CLICK_SUMMARY,
        // search events
        SEARCH_TITLE_ON_CLICK_TITLE,
        // other events
        DEEPLINK_TITLE,
        RSS,
        RSS_FEED,
        RSS_FEED_ARTICLE,
        RSS_FEED_ARTICLE_SHARE,
        TUTO_OPEN,
        ArticleReaderSettingUpdated,
        ArticleShared,
        TTS_STARTED,
        TTS_STOPPED,
        CORE_LAUNCH_APP;

        /**
         * Hand-written list that currently matches the enum's 73 constants in declaration order. A
         * constant added to the enum is missing here unless it is also added to this array. Each
         * call builds a new array, so callers may modify the result without affecting other
         * callers.
         */
        public static Event[] allEvents () {
            return new Event[] {
                    Event.APP_FIRST_START,
                    Event.APP_CREATE,
                    Event.APP_N_LAUNCH,
                    Event.APP_START,
                    Event.APP_RESUME,
                    Event.APP_PAUSE,
                    Event.APP_STOP,
                    Event.APP_ON_BACK_PRESSED,
                    Event.KIOSK_PRESENT_CATALOG,
                    Event.KIOSK_PRESENT_OFFERS,
                    Event.KIOSK_PRESENT_CATEGORY,
                    Event.KIOSK_PRESENT_KIOSK,
                    Event.KIOSK_PRESENT_TITLE,
                    Event.KIOSK_PRESENT_ISSUE,
                    Event.KIOSK_PRESENT_VERSION,
                    Event.KIOSK_OPEN_DRAWER,
                    Event.CORE_PRESENT_LOGIN,
                    Event.CORE_PRESENT_ACCOUNT,
                    Event.CORE_PRESENT_SETTINGS,
                    Event.CORE_PRESENT_ABOUT,
                    Event.CORE_PRESENT_READER,
                    Event.CORE_START_DOWNLOAD,
                    Event.CORE_FAIL_DOWNLOAD,
                    Event.CORE_PAUSE_DOWNLOAD,
                    Event.CORE_FINISH_DOWNLOAD,
                    Event.CORE_START_PURCHASE_ISSUE,
                    Event.CORE_CANCEL_PURCHASE_ISSUE,
                    Event.CORE_FAIL_PURCHASE_ISSUE,
                    Event.CORE_FINISH_PURCHASE_ISSUE,
                    Event.CORE_START_PURCHASE_TERM,
                    Event.CORE_CANCEL_PURCHASE_TERM,
                    Event.CORE_FAIL_PURCHASE_TERM,
                    Event.CORE_FINISH_PURCHASE_TERM,
                    Event.CORE_FINISH_LOGIN,
                    Event.CORE_FAIL_LOGIN,
                    Event.CORE_FINISH_LOGOUT,
                    Event.CORE_CANCELLED_LOGIN,
                    Event.LIBRARY_PRESENT_LOCAL,
                    Event.LIBRARY_PRESENT_REMOTE,
                    Event.LIBRARY_DELETE_ISSUE,
                    Event.SETTINGS_ADD_AUTODOWNLOAD_TITLE,
                    Event.SETTINGS_REMOVE_AUTODOWNLOAD_TITLE,
                    Event.READER_OPEN,
                    Event.READER_CLOSE,
                    Event.READER_MOVE_TO_PAGE,
                    Event.READER_READ_PAGE,
                    Event.READER_OPEN_ARTICLE,
                    Event.READER_CLOSE_ARTICLE,
                    Event.READER_SWIPE_ARTICLE,
                    Event.READER_OPEN_SLIDESHOW,
                    Event.READER_OPEN_VIDEO,
                    Event.READER_OPEN_LINK,
                    Event.READER_OPEN_HTML5,
                    Event.CATALOG_ON_CLICK_TITLE,
                    Event.CATALOG_ON_CLICK_CATEGORY_DETAIL,
                    Event.CATEGORY_DETAIL_ON_CLICK_TITLE,
                    Event.CATALOG_ON_CLICK_FAVORITE,
                    Event.TITLE_ON_CLICK_FRONT_ISSUE_VIEW,
                    Event.TITLE_ON_CLICK_OTHER_ISSUE,
                    Event.TITLE_ON_CLICK_PREVIEW,
                    Event.TITLE_ON_CLICK_SUMMARY,
                    Event.SEARCH_TITLE_ON_CLICK_TITLE,
                    Event.DEEPLINK_TITLE,
                    Event.RSS,
                    Event.RSS_FEED,
                    Event.RSS_FEED_ARTICLE,
                    Event.RSS_FEED_ARTICLE_SHARE,
                    Event.TUTO_OPEN,
                    Event.ArticleReaderSettingUpdated,
                    Event.ArticleShared,
                    Event.TTS_STARTED,
                    Event.TTS_STOPPED,
                    Event.CORE_LAUNCH_APP
            };
        }
    }

    /**
     * The map reference is stored as given and is not copied. Changes the caller makes to the map
     * after publishing are therefore visible to every observer that reads `infos` later.
     */
    public KSEvent (@NonNull final Event event, @Nullable final Map<String, Object> infos) {
        this.event = event;
        this.infos = infos;
    }

    public Event getEvent() {
        return this.event;
    }

    public Map<String, Object> getInfos() {
        return this.infos;
    }
}
