/*
 * Application entry point that adds two tracking services to the shared tracking manager, builds
 * the V5 feeds repository and installs it as the feeds manager. It then subscribes to
 * connected-member changes, so that each change refreshes the feeds, and starts the periodic
 * refresh repository. onTerminate stops that refresh and disposes of the member subscription. The
 * order in onCreate matters: the feeds manager must be set before the member listener or the
 * periodic refresh can call it.
 */
package com.evdarix.app;

import com.evdarix.app.feed.ArticleMapper;
import com.evdarix.app.generated.tracking.AirshipTrackingService;
import com.evdarix.app.tracker.CustomPianoTracker;
import com.evdarix.dependencyinjection.DIModule;
import com.evdarix.lib.mlkc.dependencies.managers.tracking.ITrackingManager;
import com.evdarix.lib.mlkc.utilities.Optional;
import com.evdarix.rssfeed.mapper.WebFeedMapper;
import com.evdarix.rssfeed.provider.FeedNetworkProvider;
import com.evdarix.rssfeed.repository.FeedsRepository;
import com.evdarix.rssfeed.service.FeedsService;

import dagger.hilt.android.HiltAndroidApp;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

@HiltAndroidApp
public final class AppApplication extends DependencyApplication {
    /**
     * Kept so onTerminate can dispose of it; it is null until subscribeToMemberChanges runs.
     */
    public Disposable memberSubscription;

    @Override
    public void addDependencies(DIModule dependencies) {
        ITrackingManager trackingManager = dependencies.getTrackingManager();
        trackingManager.addService(
                new CustomPianoTracker(getAppConfiguration().getPianoConfiguration())
        );
        trackingManager.addService(new AirshipTrackingService());
    }

    public final void subscribeToMemberChanges() {
        // Subscription and delivery both run on the IO scheduler, so onConnectedMembersChanged
        // runs off the main thread; an error ends the stream, and the empty handler ignores it.
        this.memberSubscription = getDependencies()
                .getMemberStore()
                .observeOnConnectedMemberChanges()
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        connectedMemberOptional -> this.onConnectedMembersChanged(connectedMemberOptional),
                        error -> {}
                );
    }

    /**
     * The member value is never read, so every emission triggers a full feeds refresh.
     */
    public final void onConnectedMembersChanged(Optional connectedMemberOptional) {
        getDependencies().getFeedsManager().refreshFeeds();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // FeedsService is created by the V5 API client and wrapped in a network provider;
        // ArticleMapper is placed inside WebFeedMapper, and the repository combines both with the
        // feed and article stores.
        FeedsService feedService = getDependencies().getApiV5RestClient().getApiClient().create(FeedsService.class);
        FeedNetworkProvider feedNetworkProvider = new FeedNetworkProvider(feedService);

        ArticleMapper articleMapper = new ArticleMapper();
        WebFeedMapper feedMapper = new WebFeedMapper(articleMapper);
        FeedsRepository feedsRepository = new FeedsRepository(
                this,
                getDependencies().getFeedStore(),
                getDependencies().getArticlesStore(),
                feedNetworkProvider,
                feedMapper
        );

        getDependencies().setFeedsManager(feedsRepository);

        subscribeToMemberChanges();
        // Built after the feeds manager is set, so the periodic refresh refreshes the V5 feeds.
        getDependencies().getRefreshRepository().start();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Stops the periodic refresh before disposing of the member listener; the null check
        // covers termination before subscribeToMemberChanges has run.
        getDependencies().getRefreshRepository().stop();
        if (memberSubscription != null) {
            memberSubscription.dispose();
        }
    }
}
