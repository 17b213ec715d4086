package com.evdarix.lib.mlkc.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * Realm model of a right of the reader (or of the device when accountMid is null) on a set of
 * issues: a title, a version, one issue, and/or a range of dates or numbers.
 */
public class KCRight extends RealmObject {

    @PrimaryKey
    @NonNull
    public String mid = "";

    public String accountMid;

    public String titleMid;

    public String versionMid;

    public String issueMid;

    public String termMid;

    public Date issueDate;

    public Date issueDateStart;

    public Date issueDateEnd;

    public Integer issueNumber;

    public Integer issueNumberStart;

    public Integer issueNumberEnd;

    /**
     * Narrows the query to the issues the right covers: every criterion the right sets must hold
     * (ranges include both ends). The caller groups the result to OR several rights together.
     */
    @NonNull
    public static RealmQuery<KCIssue> applyFiltersOnIssueQuery(@NonNull KCRight right, @NonNull RealmQuery<KCIssue> query) {
        if (right.titleMid != null) {
            query = query.equalTo("parentVersion.parentTitle.mid", right.titleMid);
        }
        if (right.versionMid != null) {
            query = query.equalTo("parentVersion.mid", right.versionMid);
        }
        if (right.issueMid != null) {
            query = query.equalTo("mid", right.issueMid);
        }
        if (right.issueDate != null) {
            query = query.equalTo("date", right.issueDate);
        }
        if (right.issueDateStart != null) {
            query = query.greaterThanOrEqualTo("date", right.issueDateStart);
        }
        if (right.issueDateEnd != null) {
            query = query.lessThanOrEqualTo("date", right.issueDateEnd);
        }
        if (right.issueNumber != null) {
            query = query.equalTo("number", right.issueNumber);
        }
        if (right.issueNumberStart != null) {
            query = query.greaterThanOrEqualTo("number", right.issueNumberStart);
        }
        if (right.issueNumberEnd != null) {
            query = query.lessThanOrEqualTo("number", right.issueNumberEnd);
        }
        return query;
    }

    public KCRight() {
        super();
    }

    @NonNull
    public String getMid() {
        return mid;
    }

    @Nullable
    public String getAccountMid() {
        return accountMid;
    }

    @Nullable
    public String getTitleMid() {
        return titleMid;
    }

    @Nullable
    public String getVersionMid() {
        return versionMid;
    }

    @Nullable
    public String getIssueMid() {
        return issueMid;
    }

    @Nullable
    public String getTermMid() {
        return termMid;
    }

    @Nullable
    public Date getIssueDate() {
        return issueDate;
    }

    @Nullable
    public Date getIssueDateStart() {
        return issueDateStart;
    }

    @Nullable
    public Date getIssueDateEnd() {
        return issueDateEnd;
    }

    @Nullable
    public Integer getIssueNumber() {
        return issueNumber;
    }

    @Nullable
    public Integer getIssueNumberStart() {
        return issueNumberStart;
    }

    @Nullable
    public Integer getIssueNumberEnd() {
        return issueNumberEnd;
    }
}
