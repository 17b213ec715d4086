/*
 * Persists a ticket in Realm with an expiration date, a used flag, a mid, an optional lifetime and
 * an optional link to a KCIssueRelease. Plain getters and setters work on each field. The
 * constructor supplies defaults for the fields whose getters are marked non-null.
 */
package com.evdarix.lib.mlkc.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.realm.RealmObject;

import java.util.Date;

public class KCTicket extends RealmObject {
    
    // ################################ //
    //                                  //
    //              Dates               //
    //                                  //
    // ################################ //

    private Date expirationDate;

    @NonNull
    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(@NonNull Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    // ################################ //
    //                                  //
    //              Others              //
    //                                  //
    // ################################ //

    private String objectId;

    @NonNull
    public String getObjectId() {
        return objectId;
    }

    private Boolean isUsed;

    @NonNull
    public Boolean getIsUsed() {
        return isUsed;
    }

    public void setIsUsed(@NonNull Boolean isUsed) {
        this.isUsed = isUsed;
    }

    private String mid;

    @NonNull
    public String getMid() {
        return mid;
    }

    public void setMid(@NonNull String mid) {
        this.mid = mid;
    }

    private Long lifetime;

    @Nullable
    public Long getLifetime() {
        return lifetime;
    }

    public void setLifetime(@Nullable Long lifetime) {
        this.lifetime = lifetime;
    }

    private KCIssueRelease issueRelease;

    /**
     * This getter has no nullness annotation; the link stays null until setIssueRelease is called.
     */
    public KCIssueRelease getIssueRelease() {
        return issueRelease;
    }

    public void setIssueRelease(KCIssueRelease issueRelease) {
        this.issueRelease = issueRelease;
    }

    // ################################ //
    //                                  //
    //           Constructor            //
    //                                  //
    // ################################ //

    public KCTicket() {
        super();
        // objectId has no setter here and starts empty. expirationDate starts as the instant the
        // ticket is constructed, and isUsed starts as false.
        this.objectId = "";
        this.expirationDate = new Date();
        this.isUsed = false;
        this.mid = "";
    }
}
