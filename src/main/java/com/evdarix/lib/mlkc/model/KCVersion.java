/*
 * Realm model of a title's version, plus process-wide in-memory bookkeeping of issue fetches for
 * each version, keyed by objectId. fetchIssuesWithDates marks the version FETCHING, stamps the
 * start time and enqueues a remote fetch operation; its wrapped listener puts the version back to
 * IDLE before passing the result on to the caller's listener. The two fetchIssues overloads only
 * delegate with null arguments. The state lives in static maps, not in Realm, so it is lost when
 * the process ends and every instance of the same version sees it.
 */
package com.evdarix.lib.mlkc.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.operations.standard.KCFetchRemoteIssuesForVersionOperation;

import io.realm.RealmObject;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Realm model of a version of a title. Also tracks, in memory, whether the issues of each version
 * are being fetched and when that fetch last started.
 */
public class KCVersion extends RealmObject {

    public enum FetchingState {
        IDLE(0), FETCHING(1);

        public final int value;

        FetchingState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Keyed by objectId and shared across threads: fetchIssuesWithDates may write from any caller
     * thread, while the listener writes from the main thread.
     */
    private static final Map<String, FetchingState> fetchingStates = new ConcurrentHashMap<>();

    /**
     * Holds the start of each fetch in ms since the epoch, written when the fetch is enqueued, not
     * when it ends.
     */
    private static final Map<String, Long> lastFetchTimes = new ConcurrentHashMap<>();

    @NonNull
    public String objectId = "";

    @NonNull
    public String mid = "";

    public String name;

    public KCTitle parentTitle;

    @NonNull
    public Boolean isMainVersion = false;

    public Integer position;

    @NonNull
    public Boolean inCatalog = false;

    @NonNull
    public static FetchingState getFetchingstate(@NonNull KCContext context, @NonNull KCVersion version) {
        // A version that has not been fetched in this process has no entry, so it reads as IDLE.
        final FetchingState state = fetchingStates.get(version.getObjectId());
        return state != null ? state : FetchingState.IDLE;
    }

    /**
     * @return the time in ms when the last fetch of the version's issues started, 0 if none did.
     */
    public static long getLastFetchTime(@NonNull KCContext context, @NonNull KCVersion version) {
        // A version never fetched reads as 0, so a caller computing now minus this value sees a
        // very large age.
        final Long time = lastFetchTimes.get(version.getObjectId());
        return time != null ? time : 0L;
    }

    public static void fetchIssues(@NonNull KCContext context, @NonNull KCVersion version) {
        fetchIssues(context, version, null);
    }

    public static void fetchIssues(@NonNull KCContext context, @NonNull KCVersion version, @Nullable KCBaseOperation.Listener listener) {
        fetchIssuesWithDates(context, version, null, listener);
    }

    /**
     * Fetches the issues of the version, only those older than beforeDate when it is given. The
     * version is FETCHING until the operation ends, then the listener is called.
     */
    @SuppressWarnings("unchecked")
    public static void fetchIssuesWithDates(@NonNull KCContext context, @NonNull KCVersion version, @Nullable Date beforeDate, @Nullable final KCBaseOperation.Listener listener) {
        // The id is taken as a String so the callbacks, which run on the main thread, never touch
        // the Realm object.
        final String objectId = version.getObjectId();
        final KCFetchRemoteIssuesForVersionOperation operation = new KCFetchRemoteIssuesForVersionOperation(context);
        operation.setVersionObjectId(objectId);
        operation.setBeforeDate(beforeDate);
        operation.setListener(new KCBaseOperation.Listener() {
            @Override
            public void onSuccess(KCBaseOperation op, Object response) {
                // Set on success and on failure alike, so a finished fetch never stays FETCHING,
                // whether or not a listener was given.
                fetchingStates.put(objectId, FetchingState.IDLE);
                if (listener != null) {
                    listener.onSuccess(op, response);
                }
            }

            @Override
            public void onFailure(KCBaseOperation op, KCBaseOperation.Error error) {
                fetchingStates.put(objectId, FetchingState.IDLE);
                if (listener != null) {
                    listener.onFailure(op, error);
                }
            }
        });
        // Written before enqueueing so the listener's IDLE always comes later; written after, it
        // could overwrite the IDLE of a fetch that already ended and leave the version stuck
        // FETCHING.
        fetchingStates.put(objectId, FetchingState.FETCHING);
        lastFetchTimes.put(objectId, new Date().getTime());
        context.enqueueOperation(operation);
    }

    public KCVersion() {
        super();
    }

    @NonNull
    public String getObjectId() {
        return objectId;
    }

    @NonNull
    public String getMid() {
        return mid;
    }

    public void setMid(@NonNull String mid) {
        this.mid = mid;
    }

    @Nullable
    public String getName() {
        return name;
    }

    public void setName(@Nullable String name) {
        this.name = name;
    }

    @Nullable
    public KCTitle getParentTitle() {
        return parentTitle;
    }

    public void setParentTitle(@Nullable KCTitle parentTitle) {
        this.parentTitle = parentTitle;
    }

    @NonNull
    public Boolean getIsMainVersion() {
        return isMainVersion;
    }

    public void setIsMainVersion(@NonNull Boolean isMainVersion) {
        this.isMainVersion = isMainVersion;
    }

    @Nullable
    public Integer getPosition() {
        return position;
    }

    public void setPosition(@Nullable Integer position) {
        this.position = position;
    }

    @NonNull
    public Boolean getInCatalog() {
        return inCatalog;
    }

    public void setInCatalog(@NonNull Boolean inCatalog) {
        this.inCatalog = inCatalog;
    }
}
