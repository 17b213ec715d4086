package com.evdarix.lib.mlkc.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.utilities.Utils;

import io.realm.RealmObject;

/**
 * Realm model of a key/value setting of the library.
 */
public class KCSetting extends RealmObject {

    @NonNull
    public String objectId = "";

    @NonNull
    public String key = "";

    public String value;

    /**
     * @return the value stored under key, null when there is none.
     */
    @Nullable
    public static String getSetting(@NonNull KCContext context, @NonNull String key) {
        final KCSetting setting = Utils.getRealmInstance().where(KCSetting.class).equalTo("key", key).findFirst();
        return setting != null ? setting.value : null;
    }

    public KCSetting() {
        super();
    }
}
