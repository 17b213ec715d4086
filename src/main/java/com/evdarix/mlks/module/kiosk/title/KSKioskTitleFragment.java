/*
 * Shows one title's issues in a grid: the newest issue as a full-width front cell and the rest as
 * smaller cells, with as many per row as fit the list width. onCreate resolves the title and its
 * chosen version from the arguments or saved state. The version id then drives the Realm query in
 * updateIssueList, which swaps the adapter data and re-attaches this fragment as a change
 * listener, so the empty-state button follows the results. With lazy loading enabled, onStart runs
 * a timer that calls refreshIssues, which decides on a background looper whether a remote fetch is
 * due; otherwise onStart only queries local data. Optional paging fetches older issues when the
 * list reaches its end, and the version picker or the front cell's selector changes the version,
 * stores it and reloads.
 */
package com.evdarix.mlks.module.kiosk.title;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evdarix.dependencyinjection.manager.KcVersionManager;
import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.RequestContext;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteIssuesForVersionOperation;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.logger.Log;
import com.evdarix.mlks.R;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.core.events.KSEvent;
import com.evdarix.mlks.core.ui.ads.KSINativeAdView;
import com.evdarix.mlks.core.ui.ads.KSNativeAdViewHolder;
import com.evdarix.mlks.core.ui.form.KSButtonPrimary;
import com.evdarix.mlks.core.ui.issue.KSFrontIssueView;
import com.evdarix.mlks.core.ui.issue.KSIssueView;
import com.evdarix.mlks.module.base.KSFragment;
import com.evdarix.mlks.module.kiosk.issue.KSKioskIssueFragment;
import com.evdarix.mlks.utils.KSActionsUtils;
import com.trello.rxlifecycle3.android.FragmentEvent;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Consumer;
import io.realm.RealmChangeListener;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.ParametersAreNonnullByDefault;

public final class KSKioskTitleFragment extends KSFragment implements RealmChangeListener<RealmResults<KCIssue>> {

    public static final String TAG = "KSKioskTitleFragment";
    /**
     * Used both as argument keys by newInstance and as saved-state keys by onSaveInstanceState, so
     * onCreate reads either source with the same names.
     */
    private static final String TITLE_OBJECT_ID_KEY = "TITLE_OBJECT_ID_KEY";
    private static final String TITLE_NAME_KEY = "TITLE_NAME_KEY";

    /**
     * Saved with the instance state and sent to native ad loads as the value in the "titre="
     * targeting string.
     */
    public String titleName = "";

    /**
     * Static, so one value is shared by every instance of this fragment; both cell click listeners
     * do nothing while it is true, so a touch that scrolled the list is not taken as a tap.
     */
    public static boolean didScrollInLastGesture;

    /**
     * View type ids returned by getItemViewType: position 0 gets frontViewType and every other
     * position gets issueViewType; the span lookup relies on the same split.
     */
    public final int frontViewType = 0, issueViewType = 1;

    /**
     * Asks for older issues once each time the last item comes into view, and re-arms only after
     * the user scrolls back up by at least two items.
     */
    public class ScrollPagingListener extends RecyclerView.OnScrollListener {

        /**
         * Latch that keeps fetchIssuesBeforeDate from being called on every scroll event while the
         * end of the list stays visible.
         */
        public Boolean pagingTriggered = false;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // The cast holds because the list is given a GridLayoutManager, which extends
            // LinearLayoutManager.
            LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
            final int elementCount = manager.getItemCount();
            if (elementCount > 0) {
                int lastVirtualPosition = manager.findLastVisibleItemPosition();
                final int lastRealPosition = elementCount - 1;
                // With 10 items, lastRealPosition is 9, so the fetch triggers when the last
                // visible position is 9. The latch resets only at 7 or lower (below 8); at 8
                // neither branch runs and the latch keeps its state.
                if ((pagingTriggered == false) && (lastVirtualPosition > lastRealPosition - 1)) {
                    pagingTriggered = true;
                    // The last adapter item is the oldest issue, because updateIssueList sorts by
                    // date descending, so its date is the anchor for fetching earlier issues.
                    fetchIssuesBeforeDate((KCIssue) issueAdapter.getData().last());
                } else if (lastVirtualPosition < lastRealPosition - 1) {
                    pagingTriggered = false;
                }
            }
        }
    }

    /**
     * Records the anchor date only when a paging fetch succeeds; a failure leaves the static date
     * unchanged, so the same date can be requested again on the next scroll to the end.
     */
    public class IssueFetchListener implements KCBaseOperation.Listener {

        public final Date issueDate;

        public IssueFetchListener(Date date) {
            issueDate = date;
        }

        @Override
        public void onSuccess(KCBaseOperation operation, Object result) {
            if (issueDate != null) {
                // This static date is what fetchIssuesBeforeDate compares against to skip a
                // request for the same anchor.
                KCFetchRemoteIssuesForVersionOperation.lastIssueDateFetched = issueDate;
            }
        }

        @Override
        public void onFailure(KCBaseOperation operation, KCBaseOperation.Error error) {
        }
    }

    /**
     * Only the title's object id and name go into the bundle; onCreate looks the title up again in
     * Realm by that id.
     */
    public static KSKioskTitleFragment newInstance(@NonNull KCTitle title) {
        KSKioskTitleFragment fragment = new KSKioskTitleFragment();
        Bundle arguments = new Bundle();
        arguments.putString(TITLE_OBJECT_ID_KEY, title.getObjectId());
        arguments.putString(TITLE_NAME_KEY, title.getName());
        fragment.setArguments(arguments);
        return fragment;
    }

    public KCVersion currentVersion;

    /**
     * refreshIssues queries by this id on the background looper instead of using currentVersion,
     * since a Realm object is confined to the thread that loaded it; updateIssueList filters
     * issues by it too.
     */
    public String versionId;

    /**
     * Written in onDestroyView and applied in onMeasure whenever the list size changes, so a
     * rebuilt view scrolls back to where the old one was.
     */
    public int scrollPosition = 0;

    /**
     * Live Realm results; null until updateIssueList first runs, and the adapter may be created
     * while it is still null.
     */
    public RealmResults<KCIssue> issues;

    public FrameLayout rootLayout;
    public RealmRecyclerViewAdapter issueAdapter;
    public RecyclerView issueList;
    public SwipeRefreshLayout refreshLayout;
    /**
     * -1 never matches a real size, so the first onMeasure of a new list always computes the span
     * count and restores the scroll position.
     */
    public int lastWidth = -1, lastHeight = -1;
    public KSButtonPrimary noIssuesButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String titleId = null;

        // The arguments win over saved state: a pager page rebuilt at a position is handed the
        // saved state of the title that stood there before. onSaveInstanceState writes the title
        // name, and the title id only while a version is current.
        if (getArguments() != null) {
            titleId = getArguments().getString(TITLE_OBJECT_ID_KEY, null);
            titleName = getArguments().getString(TITLE_NAME_KEY, "");
        } else if (savedInstanceState != null) {
            titleId = savedInstanceState.getString(TITLE_OBJECT_ID_KEY);
            titleName = savedInstanceState.getString(TITLE_NAME_KEY, "");
        }

        // Without an id, no version is set, so currentVersion and versionId stay null and the
        // later queries have no version to filter on.
        if (titleId != null) {
            final KCTitle title = Utils.getRealmInstance().where(KCTitle.class).equalTo("objectId", titleId).findFirst();
            final Context context = getContext();
            if (title != null && context != null) {
                KCVersion version = KcVersionManager.INSTANCE.getUserVersion(context, title);
                // When no version is returned for the title, the fragment keeps no current version
                // and the picker cannot open.
                if (version != null) {
                    setCurrentVersion(version);
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returning no view leaves rootLayout, issueList and the button null, which is why later
        // methods check them for null.
        if (mRootActivity == null) {
            return null;
        }

        final Context ctx = getContext();
        if (ctx == null) {
            return null;
        }

        final KSConfiguration configuration = mRootActivity.getAppConfiguration();

        rootLayout = new FrameLayout(mRootActivity);

        refreshLayout = new SwipeRefreshLayout(mRootActivity);
        rootLayout.addView(refreshLayout);
        // Disabled so the swipe gesture does nothing; the layout only serves as the spinner that
        // refreshIssues turns on and off with setRefreshing.
        refreshLayout.setEnabled(false);

        ViewGroup content = new RelativeLayout(mRootActivity);

        // Reset here because a new RecyclerView is built each time, and its first measure must
        // recompute spans and restore scrollPosition even if the size matches the old view.
        lastWidth = -1;
        lastHeight = -1;

        // The second argument turns on the adapter's auto-update, so the adapter redraws itself
        // when the results change; the fragment's own listener only updates the empty-state
        // button.
        issueAdapter = new RealmRecyclerViewAdapter(issues, true) {

            @Override
            public int getItemCount() {
                int count = (int) super.getItemCount();
                return count;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Binds from the fragment's current results rather than the adapter's data, and
                // skips positions past their end or results that are no longer valid.
                if (issues != null && issues.isValid() && issues.size() > position) {
                    if (holder instanceof KSFrontIssueView.Holder) {
                        ((KSFrontIssueView.Holder) holder).getHeaderView().setIssue(issues.get(position));
                    } else if (holder instanceof KSIssueView.Holder) {
                        ((KSIssueView.Holder) holder).getIssueView().setIssue(issues.get(position));
                    }
                }

                if (holder instanceof KSNativeAdViewHolder) {
                    KSNativeAdViewHolder adHolder = (KSNativeAdViewHolder) holder;
                    // The isLoaded check makes an ad view load only once, not on every rebind.
                    if (adHolder.getView() instanceof KSINativeAdView && !((KSINativeAdView) adHolder.getView()).isLoaded()) {
                        ((KSINativeAdView) adHolder.getView()).load(null, "titre="+titleName);
                    }
                }
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder holder;
                // Any view type other than frontViewType gets a regular issue cell, sized by the
                // configured cell height.
                if (viewType != frontViewType) {
                    final KSIssueView issueView = new KSIssueView(mRootActivity);
                    issueView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, configuration.issueViewCellHeight(mRootActivity)));
                    issueView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!KSKioskTitleFragment.didScrollInLastGesture) {
                                if (issueView.getIssue() != null)
                                {
                                    Map<String, Object> data = new HashMap<>(1);
                                    data.put("issueMid", issueView.getIssue().getMid());
                                    data.put("issueName", issueView.getIssue().getName());

                                    // The event is published on the root activity's event stream
                                    // before the issue opens, with the issue's mid and name.
                                    mRootActivity.getKSEvents().onNext(new KSEvent(KSEvent.Event.TITLE_ON_CLICK_OTHER_ISSUE, data));
                                    // openIssue decides whether the content is requested directly
                                    // or the issue detail screen is pushed.
                                    openIssue(issueView.getIssue(), issueView.getmCoverView().getImageView());
                                }
                            }
                        }
                    });
                    holder = new KSIssueView.Holder(issueView);
                } else {
                    final KSFrontIssueView frontIssueView = new KSFrontIssueView(mRootActivity);
                    frontIssueView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, configuration.frontIssueViewHeight(mRootActivity)));
                    // When the cover is clicked
                    frontIssueView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!KSKioskTitleFragment.didScrollInLastGesture) {
                                if (frontIssueView.getIssue() != null) {
                                    Map<String, Object> data = new HashMap<>(1);
                                    data.put("issueMid", frontIssueView.getIssue().getMid());

                                    mRootActivity.getKSEvents().onNext(new KSEvent(KSEvent.Event.TITLE_ON_CLICK_FRONT_ISSUE_VIEW, data));
                                    openIssue(frontIssueView.getIssue(), frontIssueView.getmCoverView().getImageView());
                                }
                            }
                        }
                    });

                    // When the version selector is clicked to select a new version
                    frontIssueView.setOnSelectVersionListener(new KSFrontIssueView.OnSelectVersionListerer() {
                        @Override
                        public void onSelectVersion(KCVersion version) {
                            KSKioskTitleFragment.this.setCurrentVersion(version);
                            // In lazy-loading mode the list goes through refreshIssues(true), so
                            // it is re-queried and a remote fetch may start; otherwise only the
                            // local query runs.
                            if (configuration.kioskEnableLazyLoading()) {
                                KSKioskTitleFragment.this.refreshIssues(true);
                            } else {
                                KSKioskTitleFragment.this.updateIssueList();
                            }
                        }
                    });
                    holder = new KSFrontIssueView.Holder(frontIssueView);
                }
                return holder;
            }

            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                super.onViewRecycled(holder);

                if (holder instanceof KSFrontIssueView.Holder) {
                    ((KSFrontIssueView.Holder) holder).getHeaderView().recycle();
                } else if (holder instanceof KSIssueView.Holder) {
                    ((KSIssueView.Holder) holder).getIssueView().recycle();
                } else if (holder instanceof KSNativeAdViewHolder) {
                    KSNativeAdViewHolder adHolder = (KSNativeAdViewHolder) holder;
                    if (adHolder.getView() instanceof KSINativeAdView) {
                        ((KSINativeAdView) adHolder.getView()).recycle();
                    }
                }
            }

            @Override
            public int getItemViewType(int position) {
                // Position 0 is always the front cell, and it shows the newest issue because the
                // results are sorted by date descending.
                if (position == 0) {
                    return frontViewType;
                }
                return issueViewType;
            }
        };

        // The span count of 1 is a placeholder; onMeasure sets the real count once the width is
        // known.
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(ctx, 1);

        issueList = new RecyclerView(ctx) {
            @Override
            public void onMeasure(int widthSpec, int heightSpec) {
                final int width = MeasureSpec.getSize(widthSpec);
                final int height = MeasureSpec.getSize(heightSpec);
                if (width != KSKioskTitleFragment.this.lastWidth || height != KSKioskTitleFragment.this.lastHeight) {
                    KSKioskTitleFragment.this.lastWidth = width;
                    KSKioskTitleFragment.this.lastHeight = height;
                    // With width 1080 and cell width 300, floor(3.6) gives 3 spans; a list
                    // narrower than one cell gives 0, which the next line raises to 1.
                    int spanCount = (int) Math.floor((KSKioskTitleFragment.this.lastWidth * 1f) / configuration.issueViewCellWidth(ctx));
                    gridLayoutManager.setSpanCount(spanCount >= 1 ? spanCount : 1);
                    // The list is scrolled back to the saved position here because changing the
                    // span count reflows the rows.
                    gridLayoutManager.scrollToPosition(KSKioskTitleFragment.this.scrollPosition);
                }
                super.onMeasure(widthSpec, heightSpec);
            }
        };
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The front cell takes a whole row and every other cell takes one span; with 3
                // spans, position 0 fills row one and positions 1 to 3 share row two.
                if (issueList.getAdapter().getItemViewType(position) != frontViewType) {
                    return 1;
                }
                return gridLayoutManager.getSpanCount();
            }
        });

        issueList.setLayoutParams(new RelativeLayout.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));
        issueList.setLayoutManager(gridLayoutManager);
        issueList.setAdapter(issueAdapter);

        // fetchIssuesBeforeDate checks the same paging flag again before it fetches anything.
        if (configuration.kioskEnablePaging()) {
            issueList.addOnScrollListener(new ScrollPagingListener());
        }

        content.addView(issueList);

        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        Drawable icon = ContextCompat.getDrawable(ctx, R.drawable.ic_keyboard_arrow_down_black_24dp);
        if (icon != null) {
            // The arrow is tinted to the primary button text color; if the drawable cannot be
            // loaded, the button shows no arrow.
            DrawableCompat.setTint(icon, configuration.themePrimaryButtonTextColor());
        }

        noIssuesButton = new KSButtonPrimary(mRootActivity);
        // Stays hidden until updateEmptyState finds a fetched version with no issues.
        noIssuesButton.setVisibility(View.GONE);
        noIssuesButton.setLayoutParams(buttonParams);
        noIssuesButton.setText(R.string.ks_kiosk_version_no_issues_message);
        noIssuesButton.setCompoundDrawablesWithIntrinsicBounds( null, null, icon, null );
        // Tapping the no-issues message opens the version picker, so the user can switch to a
        // version that has issues.
        noIssuesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KSKioskTitleFragment.this.showVersionPicker();
            }
        });
        content.addView(noIssuesButton);

        refreshLayout.addView(content);

        return rootLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // issueList is null when onCreateView returned early; otherwise the first fully visible
        // item is kept for the next view's onMeasure to scroll back to.
        if (issueList != null && issueList.getLayoutParams() != null) {
            GridLayoutManager manager = (GridLayoutManager) issueList.getLayoutManager();
            scrollPosition = manager.findFirstCompletelyVisibleItemPosition();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mRootActivity != null) {
            KSConfiguration config = mRootActivity.getAppConfiguration();
            // The banner is handed to the configuration on each resume, with rootLayout as its
            // container.
            config.showHomeBannerIfNeeded(rootLayout, mRootActivity);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(TITLE_NAME_KEY, titleName);
        // The title id is saved only while the current version is still a valid Realm object with
        // a parent title.
        if (currentVersion != null && currentVersion.isValid() && currentVersion.getParentTitle() != null) {
            outState.putString(TITLE_OBJECT_ID_KEY, currentVersion.getParentTitle().getObjectId());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mRootActivity != null) {
            final KSConfiguration configuration = mRootActivity.getAppConfiguration();
            if ( configuration.kioskEnableLazyLoading()) {
                if (issues != null) {
                    // Re-attaches the listener removed in onStop; if no results exist yet,
                    // updateIssueList attaches it when it first runs.
                    issues.addChangeListener(KSKioskTitleFragment.this);
                }
                long period = configuration.kioskAutoRefreshTimeInterval();
                // The timer ticks at once and then every interval plus one second: with a 60000 ms
                // interval, at 0, 61 s and 122 s. Each tick therefore comes more than an interval
                // after the previous one, which is the "elapsedTime > interval" condition
                // refreshIssues needs before a new fetch. bindUntilEvent stops the timer at
                // onStop.
                Flowable.interval(0l, period + 1000l, TimeUnit.MILLISECONDS)
                        .repeat()
                        .compose(bindUntilEvent(FragmentEvent.STOP))
                        .subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long aLong) throws Exception {
                                // showLoading is true only while no results exist, so the first
                                // tick fills the list from local data even when no fetch is due.
                                KSKioskTitleFragment.this.refreshIssues(KSKioskTitleFragment.this.issues == null);
                            }
                        });
            } else {
                updateIssueList();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The change listener is detached on stop. onStart or updateIssueList attaches it again.
        if (issues != null) {
            issues.removeChangeListener(KSKioskTitleFragment.this);
        }
    }

    /**
     * Decides between a remote fetch, waiting for a fetch already running, or only re-querying
     * local data. It works from the stored last fetch time and fetch state, and the work runs on
     * the background looper of the KC context.
     */
    public final void refreshIssues(final boolean showLoading) {
        if (mRootActivity == null)
            return;

        final Context context = getContext();
        if (context == null) {
            return;
        }

        final KSConfiguration configuration = mRootActivity.getAppConfiguration();
        // Offline, the remote path is skipped entirely and only the showLoading branch below does
        // anything.
        if (com.evdarix.mlks.utils.Utils.isConnected(context)) {
            final KCContext kcContext = mRootActivity.getKCContext();
            // Emitting one dummy item and observing it on the background looper moves the Realm
            // lookup and the timing checks onto that thread.
            Flowable.just(new Object())
                    .observeOn(AndroidSchedulers.from(kcContext.getBackgroundHandler().getLooper()))
                    .subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object o) {
                            final KCVersion version = Utils.getRealmInstance().where(KCVersion.class).equalTo("objectId", KSKioskTitleFragment.this.versionId).findFirst();
                            // A missing version, including a null versionId, ends the refresh
                            // without touching the list.
                            if (version == null) return;

                            final long elapsedTime = new Date().getTime() - KCVersion.getLastFetchTime(kcContext, version);
                            // A fetch counts as running only if the state is FETCHING and the last
                            // fetch is within twice the interval. With a 60 s interval and
                            // FETCHING recorded 150 s ago, 150 is more than 120, so the state is
                            // treated as stale and a new fetch starts, because 150 is also more
                            // than 60.
                            final boolean isFetchingIssues = KCVersion.getFetchingstate(kcContext, version).getValue() == KCVersion.FetchingState.FETCHING.getValue() && elapsedTime <= configuration.kioskAutoRefreshTimeInterval() * 2L;

                            if (isFetchingIssues) {
                                // Even while another fetch runs, a showLoading call still queries
                                // local data so the list is not left empty.
                                if (showLoading) {
                                    KSKioskTitleFragment.this.updateIssueList();
                                }
                                Log.v(
                                        KSKioskTitleFragment.TAG,
                                        "FetchIssueForVersion : " + version.getName() + "(" + version.getMid() + "). A current operation is already fetching issues"
                                );
                            } else {
                                if (elapsedTime > configuration.kioskAutoRefreshTimeInterval()) {
                                    if (KSKioskTitleFragment.this.refreshLayout != null) {
                                        // refreshLayout is a view, so the spinner is switched on
                                        // the UI thread, not on the background looper this code
                                        // runs on.
                                        KSKioskTitleFragment.this.mRootActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                KSKioskTitleFragment.this.refreshLayout.setRefreshing(true);
                                            }
                                        });
                                    }
                                    KCVersion.fetchIssues(
                                            KSKioskTitleFragment.this.mRootActivity.getKC().context(),
                                            version,
                                            new KCBaseOperation.Listener() {
                                                @Override
                                                public void onSuccess(KCBaseOperation operation, Object result) {
                                                    // updateIssueList posts its work to the main
                                                    // handler, so it can be called from this callback
                                                    // whatever thread it runs on.
                                                    KSKioskTitleFragment.this.updateIssueList();
                                                    if (KSKioskTitleFragment.this.refreshLayout != null) {
                                                        KSKioskTitleFragment.this.mRootActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                KSKioskTitleFragment.this.refreshLayout.setRefreshing(false);
                                                            }
                                                        });
                                                    }
                                                }

                                                @Override
                                                public void onFailure(KCBaseOperation operation, KCBaseOperation.Error error) {
                                                    // The spinner is turned off on failure too; the list
                                                    // is not re-queried, so it keeps its current
                                                    // results.
                                                    if (KSKioskTitleFragment.this.refreshLayout != null) {
                                                        KSKioskTitleFragment.this.mRootActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                KSKioskTitleFragment.this.refreshLayout.setRefreshing(false);
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                    );
                                } else {
                                    if (showLoading) {
                                        KSKioskTitleFragment.this.updateIssueList();
                                    }
                                    // Remaining wait for the log: with a 60000 ms interval and
                                    // 45000 ms elapsed, 15000 ms is left, logged as "15s
                                    // remaining".
                                    final long elapsed = configuration.kioskAutoRefreshTimeInterval() - elapsedTime;
                                    Log.v(
                                            KSKioskTitleFragment.TAG,
                                            "FetchIssueForVersion : " + version.getName() + "(" + version.getMid() + "). Time interval is not over. " + (elapsed / 1000) + "s remaining"
                                    );
                                }
                            }
                        }
                    });
        } else {
            // Offline timer ticks with showLoading false do nothing, so the no-network toast only
            // appears for the first load or a version change.
            if (showLoading) {
                Single.just(new Object())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new BiConsumer<Object, Throwable>() {
                            @Override
                            public void accept(Object o, Throwable throwable) {
                                Context context = KSKioskTitleFragment.this.getContext();
                                // The context is checked again because the fragment may have
                                // detached before the main thread runs this callback.
                                if (o != null && context != null) {
                                    Toast.makeText(context, R.string.ks_core_popup_no_network_connection_text, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                KSKioskTitleFragment.this.updateIssueList();
            }
        }
    }

    public final void fetchIssuesBeforeDate(KCIssue issue) {
        // Returns early when the anchor date is the one whose fetch last succeeded, so scrolling
        // to the end again does not repeat that request.
        if (KCFetchRemoteIssuesForVersionOperation.lastIssueDateFetched != null && KCFetchRemoteIssuesForVersionOperation.lastIssueDateFetched.equals(issue.getDate())) {
            return;
        }
        final KCVersion version = currentVersion;

        if (mConfiguration.kioskEnablePaging() && issue != null && version != null) {

            final IssueFetchListener fetchListener = new IssueFetchListener(issue.getDate());
            // The listener records the anchor date only after the fetch succeeds.
            KCVersion.fetchIssuesWithDates(getRootActivity().getKCContext(), version, issue.getDate(), fetchListener);

        }
    }

    /**
     * An owned issue with add-ins opens the detail screen; an owned issue without add-ins has its
     * content requested directly. Any other status requests content directly only when there are
     * no add-ins and a release to open or install exists; otherwise the detail screen is pushed.
     */
    public final void openIssue(KCIssue issue, ImageView imageView) {
        if (this.mRootActivity == null) {
            return;
        }

        KCIssue.Status status = KCIssue.getStatus(issue);
        boolean needPushFragment = false;

        switch (status) {
            case OWNED:
                if (!KCIssue.getAddIns(issue).isEmpty()) {
                    needPushFragment = true;
                } else {
                    KSActionsUtils.requestIssueContent(this.mRootActivity, issue, RequestContext.none(), imageView);
                }
                break;
            default:
                if (KCIssue.getAddIns(issue).isEmpty() && KCIssue.getIssueReleaseToOpenOrInstall(this.mRootActivity.getKCContext(), issue, null) != null) {
                    KSActionsUtils.requestIssueContent(this.mRootActivity, issue, RequestContext.none(), imageView);
                } else {
                    needPushFragment = true;
                }
                break;
        }

        if (needPushFragment) {
            mRootActivity.pushFragmentToBackStack(KSKioskIssueFragment.newInstance(issue));
        }
    }

    /**
     * Updates the in-memory version and its id, then stores the choice in default shared
     * preferences under "version_" plus the title mid, with the version mid as the value.
     */
    public final void setCurrentVersion(KCVersion newVersion) {
        currentVersion = newVersion;
        versionId = currentVersion.getObjectId();
        // Without a parent title the in-memory version still changes, but nothing is stored.
        if (currentVersion.getParentTitle() == null) {
            Log.e(TAG, "Unable to store currentVersion in sharedPreferences because parentTitle is null.");
            return;
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        editor.putString("version_" + currentVersion.getParentTitle().getMid(), currentVersion.getMid());
        editor.apply();
    }

    private void showVersionPicker() {
        if (currentVersion == null || currentVersion.getParentTitle() == null) {
            return;
        }

        final KSRootActivity rootActivity = mRootActivity;
        if (rootActivity == null) {
            return;
        }
        final KSConfiguration configuration = mRootActivity.getAppConfiguration();

        // Lists every in-catalog version of the same title, in the order Realm returns them;
        // dialog indexes map directly onto these results.
        final RealmResults<KCVersion> versions = Utils.getRealmInstance()
                .where(KCVersion.class)
                .equalTo("parentTitle.objectId", currentVersion.getParentTitle().getObjectId())
                .equalTo("inCatalog", Boolean.TRUE)
                .findAll();

        List<String> versionNames = new ArrayList<>();
        for (KCVersion version: versions) {
            versionNames.add(version.getName());
        }

        new AlertDialog.Builder(mRootActivity)
                .setTitle(mRootActivity.getString(R.string.ks_kiosk_version_picker_title))
                .setItems(versionNames.toArray(new CharSequence[versionNames.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        KCVersion newVersion = null;
                        // The index is checked against the live results, because they can shrink
                        // while the dialog is open.
                        if (which < versions.size()) {
                            newVersion = versions.get(which);
                        }
                        // With no version chosen, the list still reloads and the event is still
                        // sent, without a versionMid.
                        if (newVersion != null) {
                            KSKioskTitleFragment.this.setCurrentVersion(newVersion);
                        }
                        if (configuration.kioskEnableLazyLoading()) {
                            KSKioskTitleFragment.this.refreshIssues(true);
                        } else {
                            KSKioskTitleFragment.this.updateIssueList();
                        }

                        Map<String, Object> data = new HashMap<>(1);
                        if (newVersion != null) {
                            data.put("versionMid", newVersion.getMid());
                        }
                        KSKioskTitleFragment.this.mRootActivity.getKSEvents().onNext(new KSEvent(KSEvent.Event.KIOSK_PRESENT_VERSION, data));
                    }
                })
                .setNegativeButton(mRootActivity.getString(R.string.ks_kiosk_version_picker_cancel), null)
                .show().getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(configuration.themeMainTextColor());
    }

    /**
     * Runs its work on the main handler, so callers on any thread, such as the background fetch
     * callbacks, can use it.
     */
    public final void updateIssueList() {
        final KSRootActivity rootActivity = mRootActivity;
        if (rootActivity == null)
            return;

        rootActivity.getKCContext().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (KSKioskTitleFragment.this.issues != null) {
                    // The listener comes off the old results first, so they stop calling onChange
                    // once they are replaced.
                    KSKioskTitleFragment.this.issues.removeChangeListener(KSKioskTitleFragment.this);
                }
                issues = Utils.getRealmInstance()
                            .where(KCIssue.class)
                            .equalTo("parentVersion.objectId", KSKioskTitleFragment.this.versionId)
                            .equalTo("inCatalog", Boolean.TRUE)
                            .equalTo("isAddIn", Boolean.FALSE)
                            .sort("date", Sort.DESCENDING)
                            .findAll();
                if (KSKioskTitleFragment.this.issueAdapter != null) {
                    // The adapter is null before onCreateView; in that case the new results reach
                    // it when the adapter is built from the issues field.
                    KSKioskTitleFragment.this.issueAdapter.updateData(KSKioskTitleFragment.this.issues);
                }
                if (KSKioskTitleFragment.this.issues != null) {
                    KSKioskTitleFragment.this.issues.addChangeListener(KSKioskTitleFragment.this);
                }
                // Called directly because the change listener fires only on later changes, not for
                // the results just loaded.
                KSKioskTitleFragment.this.updateEmptyState();
            }
        });
    }

    /**
     * The no-issues button shows only when the results are valid and empty and the version has a
     * nonzero last fetch time, so an unfetched version does not show the message before its first
     * load.
     */
    public final void updateEmptyState() {
        if (noIssuesButton == null || mRootActivity == null) {
            return;
        }

        if (issues != null && issues.isValid() && issues.size() == 0 && currentVersion != null && KCVersion.getLastFetchTime(mRootActivity.getKCContext(), currentVersion) != 0l) {
            noIssuesButton.setVisibility(View.VISIBLE);
        } else {
            noIssuesButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onChange(@ParametersAreNonnullByDefault RealmResults<KCIssue> issues) {
        updateEmptyState();
    }

    /**
     * Writes the static flag shared by every instance; the cell click listeners read it to ignore
     * taps that ended a scroll.
     */
    public static void setDidScrollInLastGesture(boolean newValue) {
        didScrollInLastGesture = newValue;
    }
}
