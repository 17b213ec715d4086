package com.evdarix.lib.mlkc.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.realm.RealmObject;

/**
 * Realm model of a catalogue category; titles list theirs in KCTitle.categories.
 */
public class KCCategory extends RealmObject {

    @NonNull
    public String objectId = "";

    @NonNull
    public String mid = "";

    public String name;

    public Integer position;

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

    @Nullable
    public Integer getPosition() {
        return position;
    }

    public void setPosition(@Nullable Integer position) {
        this.position = position;
    }
}
