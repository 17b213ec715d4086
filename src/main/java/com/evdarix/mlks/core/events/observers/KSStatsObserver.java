/*
 * Turns selected events into `StatsTags` records, each timestamped in UTC to the minute, and
 * buffers them in `pendingStats`. `onSubscribe` starts a 300-second timer whose ticks flush the
 * buffer, and an `APP_STOP` event also flushes it at once. A flush copies and clears the buffer
 * under its lock, then passes the copy to the app's stats repository together with
 * `analyticsEnabled`. That flag is kept in sync by a subscription to the `ANALYTICS_ENABLED`
 * preference, set up in the constructor.
 */
package com.evdarix.mlks.core.events.observers;

import androidx.annotation.NonNull;

import com.evdarix.lib.mlkc.dependencies.managers.PreferencesManager;
import com.evdarix.lib.mlkc.dependencies.repository.stats.StatsTags;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle;
import com.evdarix.lib.mlkc.utilities.logger.Log;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.KSApplication;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.core.events.KSEvent;
import com.evdarix.mlks.utils.Utils;

import io.reactivex.Flowable;
import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Observes the events, stores the stats per event and sends them to the stats repository
 */
public final class KSStatsObserver implements Observer<KSEvent> {
    public final static String TAG = "KSStatsObserver";

    public final KSRootActivity activity;
    /**
     * Formats to minute precision with a literal 'Z'. The constructor sets the zone to UTC so the
     * suffix is accurate. `format` is only called inside the `pendingStats` lock, so calls from
     * several threads are serialized.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.ENGLISH);
    /**
     * Raw list of `StatsTags` waiting to be sent. Its own monitor guards adding, copying and
     * clearing.
     */
    public final ArrayList pendingStats = new ArrayList();

    /**
     * Set true in `onSubscribe` and false on error or completion. The timer's `repeatUntil` reads
     * it through `isActive`.
     */
    public boolean active = false;
    /**
     * Stays false until the preference stream emits. It stays false for good when the application
     * context is not a `KSApplication`, because the subscription below is then never made.
     */
    public boolean analyticsEnabled = false;
    public final CompositeDisposable disposables = new CompositeDisposable();

    public KSStatsObserver (final @NonNull KSRootActivity activity) {
        this.activity = activity;
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        if (activity.getApplicationContext() instanceof KSApplication) {
            final KSApplication app = (KSApplication)activity.getApplicationContext();
            final KSConfiguration appConfiguration = app.getAppConfiguration();

            // The subscription is kept in `disposables` so that `onComplete` can cancel it.
            disposables.add(
                    app.getDependencies().getPreferencesManager().observe(PreferencesManager.KEY.ANALYTICS_ENABLED, false)
                            .map(analyticsEnabled -> analyticsEnabled || !appConfiguration.isConsentEnabled())
                            .subscribe(this::onConsentChanged, (error) -> {
                                Log.e(TAG, "manageConsents: analytics: error: " + error.getMessage());
                            })
            );
        }
    }

    /**
     * The timestamp is taken at the moment of recording, not at send time. The three parameters
     * are event-specific, for example the issue id and the release format for a reader start.
     */
    public final void addStat(Object statId, Object p1, Object p2, Object p3) {
        synchronized (pendingStats) {
            String date = dateFormat.format(new Date());
            StatsTags stt = new StatsTags(date, statId, p1, p2, p3);
            pendingStats.add(stt);
        }
    }

    public final void onConsentChanged(Boolean enabled) {
        Log.d(TAG, "manageConsents: analytics: next: " + enabled);
        this.analyticsEnabled = enabled;
    }

    public final boolean isActive() {
        return active;
    }

    /**
     * The tick count is ignored; each tick just attempts a flush.
     */
    public final void onTick(Long aLong) {
        sendPendingStats();
    }

    /**
     * Returns with the buffer untouched when it is empty, the device is offline, or the context is
     * not a `KSApplication`. Buffered stats are then retried on the next tick or the next
     * `APP_STOP`.
     */
    public final void sendPendingStats() {
        if(pendingStats.isEmpty() || !Utils.isConnected(activity) ||
        !(activity.getApplicationContext() instanceof KSApplication)) return;

        ArrayList p;
        // Copying and clearing under the lock means stats added during the repository call go into
        // the emptied buffer and are not lost or sent twice. The repository call itself runs
        // outside the lock.
        synchronized (pendingStats) {
            p = (ArrayList) pendingStats.clone();
            pendingStats.clear();
        }
        ((KSApplication)activity.getApplicationContext()).getDependencies().getStatsRepository().sendStats(p, analyticsEnabled);
    }

    @Override
    public void onSubscribe(Disposable d) {
        active = true;
        // First tick after 300,000 ms (5 minutes), then every 5 minutes.
        disposables.add(
                Flowable.interval(1000*300, 1000*300, TimeUnit.MILLISECONDS)
                    .repeatUntil(this::isActive)
                    .subscribe(this::onTick));
    }

    @Override
    public void onError(Throwable e) {
        active = false;
    }

    @Override
    public void onComplete() {
        // Disposing stops both the timer and the preference subscription. `onError` only clears
        // `active` and leaves both running.
        disposables.clear();
        active = false;
    }

    @Override
    public void onNext(KSEvent event) {
		// Only the cases below produce stats, and several stat ids differ from the event names.
		// For example, `READER_MOVE_TO_PAGE` is recorded as "READER_READ_PAGE". `APP_STOP` records
		// nothing and flushes instead.
		switch (event.getEvent()) {
			case APP_START: {
				addStat("APP_START", null, null, null);
			}
			break;

            case APP_FIRST_START: {
                addStat("APP_FIRST_START", null, null, null);
            }
            break;

			case APP_STOP: {
                sendPendingStats();
			}
            break;

			case CORE_PRESENT_READER: {
			    // Reader cases expect infos to hold a `KCIssueRelease` under "release". When the
			    // release has no parent issue, the `return` drops the stat.
			    KCIssueRelease release = (KCIssueRelease) event.getInfos().get("release");
			    KCIssue issue = release.getParentIssue();
				if(issue == null) return;
			    addStat("APP_START_READER", issue.getMid(), release.getFormat(), null);
			}
			break;

			case READER_MOVE_TO_PAGE: {
                KCIssueRelease release = (KCIssueRelease) event.getInfos().get("release");
                KCIssue issue = release.getParentIssue();
                if(issue == null) return;
				// The cast unboxes an `Integer` from the map. Page 12 is recorded as the string
				// "12".
				int page = (int) event.getInfos().get("page");
				addStat("READER_READ_PAGE", issue.getMid(), String.valueOf(page), null);
			}
			break;

			case READER_OPEN_ARTICLE: {
                KCIssueRelease release = (KCIssueRelease) event.getInfos().get("release");
                KCIssue issue = release.getParentIssue();
                if(issue == null) return;
                // The article arrives as a map whose "mid" entry supplies the article id.
                Map article = (Map)event.getInfos().get("article");
				String articleId = (String) article.get("mid");
				addStat("READER_READ_ARTICLE", issue.getMid(), articleId, null);
			}
			break;

			case READER_OPEN_LINK: {
                KCIssueRelease release = (KCIssueRelease) event.getInfos().get("release");
                KCIssue issue = release.getParentIssue();
                if(issue == null) return;
                String link = (String)event.getInfos().get("link");
                addStat("READER_OPEN_LINK", issue.getMid(), link, null);
			}
			break;

			case READER_OPEN_SLIDESHOW: {
                KCIssueRelease release = (KCIssueRelease) event.getInfos().get("release");
                KCIssue issue = release.getParentIssue();
                if(issue == null) return;
                String slideshow = (String)event.getInfos().get("slideshow");
				addStat("READER_OPEN_SLIDESHOW", issue.getMid(), slideshow, null);
			}
			break;

			case READER_OPEN_VIDEO: {
                KCIssueRelease release = (KCIssueRelease) event.getInfos().get("release");
                KCIssue issue = release.getParentIssue();
                if(issue == null) return;
                String video = (String)event.getInfos().get("video");
				addStat("READER_OPEN_VIDEO", issue.getMid(), video, null);
			}
			break;

			case READER_OPEN_HTML5: {
                KCIssueRelease release = (KCIssueRelease) event.getInfos().get("release");
                KCIssue issue = release.getParentIssue();
                if(issue == null) return;
				addStat("READER_OPEN_HTML5", issue.getMid(), (String) event.getInfos().get("zipName"), null);
			}
			break;

			case RSS_FEED_ARTICLE: {
				KCFeedArticle article = (KCFeedArticle) event.getInfos().get("KCFeedArticle");
				if (article == null) return;

                // Feature codes: "1" for video, "2" for audio, "3" for content. For example, an
                // article with a video and content gives ["1","3"], and an article with none gives
                // an empty array.
                List<String> features = new ArrayList<>();
                if (article.getVideoUrl() != null) {
                    features.add("1");
                }
                if (article.getAudioUrl() != null) {
                    features.add("2");
                }
                if (article.getContent() != null) {
                    features.add("3");
                }

				addStat("FEED_READ_ARTICLE", article.getMid(), features.toArray(new String[0]), null);
			}
			break;

			default: {

			}
			break;
        }
    }
}
