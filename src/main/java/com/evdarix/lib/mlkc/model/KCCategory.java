/*
 * Holds a catalogue category's ids, name and optional position as a Realm row, with plain
 * accessors. The titles in a category are not stored on it: Realm fills them in from the inverse
 * of KCTitle.categories.
 */
package com.evdarix.lib.mlkc.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.LinkingObjects;

/**
 * Realm model of a catalogue category; titles list theirs in KCTitle.categories.
 */
public class KCCategory extends RealmObject {

    /**
     * There is no setter for objectId; it is written only through the public field.
     */
    @NonNull
    public String objectId = "";

    @NonNull
    public String mid = "";

    public String name;

    public Integer position;

    /** The titles listing this category in their categories. */
    @LinkingObjects("categories")
    public final RealmResults<KCTitle> titles = null;

    public KCCategory() {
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

    /**
     * Read only and computed by Realm. On an instance not yet stored in Realm it stays null, so
     * callers must not expect an empty list there.
     */
    public RealmResults<KCTitle> getTitles() {
        return titles;
    }

    @Nullable
    public Integer getPosition() {
        return position;
    }

    public void setPosition(@Nullable Integer position) {
        this.position = position;
    }
}
