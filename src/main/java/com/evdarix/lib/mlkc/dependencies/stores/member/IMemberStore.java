package com.evdarix.lib.mlkc.dependencies.stores.member;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.utilities.Optional;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Observable;

import java.util.Date;
import java.util.Map;

/**
 * Persistence of the connected member, and of when it was last refreshed and synchronised.
 */
public interface IMemberStore {

    @NonNull
    Maybe<KCMember> getConnectedMember();

    @NonNull
    Completable saveConnectedMember(@NonNull KCMember member);

    @NonNull
    Completable saveConnectedMember(String login, String password, @NonNull String mid,
                                    @Nullable Map<String, Object> memberInfo, @NonNull Context context);

    @NonNull
    Completable deleteConnectedMember();

    @NonNull
    Observable<Optional<KCMember>> observeOnConnectedMemberChanges();

    /** The date after which the member should be refreshed. */
    @NonNull
    Date getRefreshAt();

    /** The date after which the member should be synchronised. */
    @NonNull
    Date getSyncAt();

    void updateLastUpdateAtToNow();

    void deleteLastUpdateAt();

    void updateLastSyncAtToNow();

    void deleteLastSyncAt();
}
