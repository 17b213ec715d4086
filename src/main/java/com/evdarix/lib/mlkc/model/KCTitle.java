/*
 * Persists a catalog title in Realm and builds the addresses of its cover images from its mid.
 * Three static helpers join the same remote base, a title directory and the mid, and differ only
 * in the trailing file path. Versions are not held on the title; they are found by querying
 * KCVersion rows whose parentTitle has this title's objectId, and one of them is flagged as the
 * main version.
 */
package com.evdarix.lib.mlkc.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.utilities.Utils;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;

public class KCTitle extends RealmObject {

    // ################################ //
    //                                  //
    //              Routes              //
    //                                  //
    // ################################ //

    private static final String thumbnailsRemoteBase = "https://static.covers.example/thumbnail/";
    /**
     * These path pieces are joined around the mid; the file paths begin with a slash, so no
     * separator is needed after the mid.
     */
    private static final String coverDirRelativePath = "title/";
    private static final String catalogCoverRelativePath = "/front/catalog-cover.jpeg";
    private static final String catalogCoverLargeRelativePath = "/front/catalog-cover-large.jpeg";
    private static final String catalogCoverThumbnailRelativePath = "/front/catalog-cover-thumbnail.jpeg";

    /**
     * For a title with mid m, the result is the remote base followed by
     * title/m/front/catalog-cover.jpeg.
     */
    @NonNull
    public static String cover(@NonNull KCTitle title) {
        StringBuilder sb = new StringBuilder(thumbnailsRemoteBase);
        sb.append(coverDirRelativePath);
        sb.append(title.getMid());
        sb.append(catalogCoverRelativePath);
        return sb.toString();
    }

    /**
     * Same path as cover, but it ends in catalog-cover-large.jpeg.
     */
    @NonNull
    public static String coverLarge(@NonNull KCTitle title) {
        StringBuilder sb = new StringBuilder(thumbnailsRemoteBase);
        sb.append(coverDirRelativePath);
        sb.append(title.getMid());
        sb.append(catalogCoverLargeRelativePath);
        return sb.toString();
    }

    /**
     * Same path as cover, but it ends in catalog-cover-thumbnail.jpeg.
     */
    @NonNull
    public static String coverThumbnail(@NonNull KCTitle title) {
        StringBuilder sb = new StringBuilder(thumbnailsRemoteBase);
        sb.append(coverDirRelativePath);
        sb.append(title.getMid());
        sb.append(catalogCoverThumbnailRelativePath);
        return sb.toString();
    }

    // ################################ //
    //                                  //
    //            Categories            //
    //                                  //
    // ################################ //

    private RealmList<KCCategory> categories;

    /**
     * Categories are a Realm list held by this title; the list is null until it is set.
     */
    @Nullable
    public RealmList<KCCategory> getCategories() {
        return categories;
    }

    public void setCategories(@Nullable RealmList<KCCategory> categories) {
        this.categories = categories;
    }

    // ################################ //
    //                                  //
    //              Versions            //
    //                                  //
    // ################################ //

    @Nullable
    static public KCVersion getMainVersion(@NonNull KCTitle title) {
        // Returns the first KCVersion linked to this title with isMainVersion true, or null when
        // none is flagged; if several are flagged, findFirst picks one.
        return Utils.getRealmInstance().where(KCVersion.class)
                .equalTo("parentTitle.objectId", title.getObjectId())
                .equalTo("isMainVersion", true)
                .findFirst();
    }

    @Nullable
    static public RealmResults<KCVersion> getVersions(@NonNull KCTitle title) {
        // Queries every KCVersion whose parentTitle link carries this title's objectId, running a
        // fresh query through Utils.getRealmInstance() on each call.
        return Utils.getRealmInstance().where(KCVersion.class)
                .equalTo("parentTitle.objectId", title.getObjectId())
                .findAll();
    }

    // ################################ //
    //                                  //
    //              Favorite            //
    //                                  //
    // ################################ //

    private boolean mIsFavorite;

    /**
     * A primitive boolean, so a new title is not a favorite until this is called.
     */
    public void setIsFavorite(boolean isFavorite) {
        this.mIsFavorite = isFavorite;
    }

    public boolean isFavorite() {
        return mIsFavorite;
    }

    // ################################ //
    //                                  //
    //             Others               //
    //                                  //
    // ################################ //

    private String objectId;

    /**
     * There is no setter here; objectId starts empty and is the key that the version queries match
     * on.
     */
    @NonNull
    public String getObjectId() {
        return objectId;
    }

    private Boolean inCatalog;

    @NonNull
    public Boolean getInCatalog() {
        return inCatalog;
    }

    public void setInCatalog(@NonNull Boolean inCatalog) {
        this.inCatalog = inCatalog;
    }

    private String mid;

    @NonNull
    public String getMid() {
        return mid;
    }

    public void setMid(@NonNull String mid) {
        this.mid = mid;
    }

    private Integer position;

    @Nullable
    public Integer getPosition() {
        return position;
    }

    public void setPosition(@Nullable Integer position) {
        this.position = position;
    }

    private String periodicity;

    @Nullable
    public String getPeriodicity() {
        return periodicity;
    }

    public void setPeriodicity(@Nullable String periodicity) {
        this.periodicity = periodicity;
    }

    private String name;

    @Nullable
    public String getName() {
        return name;
    }

    public void setName(@Nullable String name) {
        this.name = name;
    }

    private String info;

    @Nullable
    public String getInfo() {
        return info;
    }

    public void setInfo(@Nullable String info) {
        this.info = info;
    }

    private String rawUserInfo;

    @Nullable
    public String getRawUserInfo() {
        return rawUserInfo;
    }

    public void setRawUserInfo(@Nullable String rawUserInfo) {
        this.rawUserInfo = rawUserInfo;
    }

    // ################################ //
    //                                  //
    //           Constructor            //
    //                                  //
    // ################################ //

    public KCTitle() {
        // Gives the fields whose getters are marked non-null their defaults: empty objectId and
        // mid, and inCatalog false.
        super();
        this.objectId = "";
        this.inCatalog = false;
        this.mid = "";
    }
}
