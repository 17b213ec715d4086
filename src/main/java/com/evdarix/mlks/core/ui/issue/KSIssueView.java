/*
 * Lays out a grid cell vertically: a borderless KSCoverView that takes the height left after the
 * name line below it. setIssue stores the issue and passes it to both children, and recycle clears
 * all three so a reused cell holds no previous issue. KSFrontIssueView builds on the protected
 * fields and on both methods.
 */
package com.evdarix.mlks.core.ui.issue;

import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.mlks.core.KSRootActivity;

/**
 * A cell of a title's issue grid: the cover above the issue's name.
 */
public class KSIssueView extends LinearLayout
{
    public static class Holder extends RecyclerView.ViewHolder
    {
        public Holder(@NonNull KSIssueView view)
        {
            super(view);
        }

        public KSIssueView getIssueView()
        {
            return (KSIssueView) itemView;
        }
    }

    protected final KSCoverView mCoverView;
    protected final TextView mNameView;
    @Nullable
    protected KCIssue mIssue;

    public KSIssueView(KSRootActivity activity)
    {
        super(activity);
        setOrientation(VERTICAL);
        int spacing = activity.getAppConfiguration().themeDefaultSpacing(activity);
        setPadding(spacing, spacing, spacing, spacing);
        mCoverView = new KSCoverView(activity, 0);
        // Height 0 with weight 1 gives the cover what the wrap-content name leaves inside the
        // padding; for example, 300 px of inner height with a 40 px name gives the cover 260 px.
        addView(mCoverView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        mNameView = new TextView(activity);
        mNameView.setGravity(Gravity.CENTER_HORIZONTAL);
        mNameView.setTextColor(activity.getAppConfiguration().themeMainTextColor());
        addView(mNameView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Nullable
    public KCIssue getIssue()
    {
        return mIssue;
    }

    public void setIssue(@Nullable KCIssue issue)
    {
        mIssue = issue;
        mCoverView.setIssue(issue);
        mNameView.setText(issue != null ? issue.getName() : null);
    }

    public KSCoverView getmCoverView()
    {
        return mCoverView;
    }

    public void recycle()
    {
        mIssue = null;
        mCoverView.recycle();
        mNameView.setText(null);
    }
}
