package com.evdarix.lib.mlkc.utilities.general;

import androidx.annotation.NonNull;

import com.evdarix.lib.mlkc.model.KCRight;

import io.realm.Realm;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads whole tables at once, so that a batch update looks objects up in a map instead of
 * querying Realm for each one.
 */
public final class KCPrefetchUtils {

    private KCPrefetchUtils() {
    }

    @NonNull
    public static Map<String, KCRight> getAllRightsByMid(@NonNull Realm realm) {
        final Map<String, KCRight> rights = new HashMap<>();
        for (KCRight right : realm.where(KCRight.class).findAll()) {
            rights.put(right.getMid(), right);
        }
        return rights;
    }
}
