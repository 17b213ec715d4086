/*
 * Holds one summary entry as a Realm row: its link to the issue, its order in the summary, title,
 * first page, abstract and rubric name. Each is nullable and is read or set through plain
 * accessors, with no logic of its own.
 */
package com.evdarix.lib.mlkc.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.realm.RealmObject;

/**
 * Realm model of one entry of an issue's summary, filled by KCFetchRemoteSummaryOperation.
 */
public class KCIssueArticle extends RealmObject {

    @NonNull
    public String objectId = "";

    /**
     * Link to the owning issue; a null issue leaves the entry attached to none.
     */
    public KCIssue issue;

    /**
     * Order of the entry within the issue's summary; may be null.
     */
    public Integer position;

    public String title;

    /**
     * First page of the entry. Being nullable, an entry without a page is kept as null rather than
     * 0.
     */
    public Integer startPage;

    public String abstractText;

    public String rubricName;

    public KCIssueArticle() {
        super();
    }

    @NonNull
    public String getObjectId() {
        return objectId;
    }

    @Nullable
    public KCIssue getIssue() {
        return issue;
    }

    public void setIssue(@Nullable KCIssue issue) {
        this.issue = issue;
    }

    @Nullable
    public Integer getPosition() {
        return position;
    }

    public void setPosition(@Nullable Integer position) {
        this.position = position;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    public void setTitle(@Nullable String title) {
        this.title = title;
    }

    @Nullable
    public Integer getStartPage() {
        return startPage;
    }

    public void setStartPage(@Nullable Integer startPage) {
        this.startPage = startPage;
    }

    @Nullable
    public String getAbstractText() {
        return abstractText;
    }

    public void setAbstractText(@Nullable String abstractText) {
        this.abstractText = abstractText;
    }

    @Nullable
    public String getRubricName() {
        return rubricName;
    }

    public void setRubricName(@Nullable String rubricName) {
        this.rubricName = rubricName;
    }
}
