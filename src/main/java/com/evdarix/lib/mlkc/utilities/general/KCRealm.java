package com.evdarix.lib.mlkc.utilities.general;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.realm.Realm;
import io.realm.RealmModel;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.util.UUID;

/**
 * Realm helpers for the models keyed by a generated identifier: objectId, or mid for the models
 * whose primary key it is.
 */
public final class KCRealm {

    private KCRealm() {
    }

    /**
     * Creates a managed object with a new random identifier. The caller holds a write transaction.
     */
    @NonNull
    public static <T extends RealmModel> T createWithObjectId(@NonNull Realm realm, @NonNull Class<T> clazz) {
        final String identifier = UUID.randomUUID().toString();
        if (primaryKeyField(clazz) != null) {
            return realm.createObject(clazz, identifier);
        }
        final T object = realm.createObject(clazz);
        try {
            final Field field = clazz.getDeclaredField("objectId");
            field.setAccessible(true);
            field.set(object, identifier);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalArgumentException(clazz.getSimpleName() + " has no objectId field", e);
        }
        return object;
    }

    @Nullable
    public static <T extends RealmModel> T findFirst(@NonNull Realm realm, @NonNull Class<T> clazz, @Nullable String objectId) {
        return realm.where(clazz).equalTo("objectId", objectId).findFirst();
    }

    public static void deleteObject(@NonNull Realm realm, @NonNull RealmModel object) {
        RealmObject.deleteFromRealm(object);
    }

    @Nullable
    private static Field primaryKeyField(@NonNull Class<?> clazz) {
        for (Field field : clazz.getDeclaredFields()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }
}
