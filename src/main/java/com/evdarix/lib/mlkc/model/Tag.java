package com.evdarix.lib.mlkc.model;

import androidx.annotation.NonNull;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm model of the "Tag" table that Migrations creates in schema version 3.
 */
public class Tag extends RealmObject {

    @PrimaryKey
    @NonNull
    public String mMid = "";

    @NonNull
    public String mTitleMid = "";

    @NonNull
    public String mNumeo = "";
}
