/*
 * Extends the issue cell into a header: it inserts the title's name between the cover and the
 * issue's name, restyles the name, and appends a version label with a drop-down arrow. setIssue
 * fills the texts and shows the label only when Realm holds more than one catalogue version of the
 * issue's title. A tap on the label queries those versions again, lists their names in a dialog
 * and hands the picked one to the listener.
 */
package com.evdarix.mlks.core.ui.issue;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.mlks.R;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.KSRootActivity;

import io.realm.RealmResults;

/**
 * The head of a title's issue grid: the newest issue's cover, the title's name, the issue's name,
 * and, when the title has several versions in the catalogue, a picker of the version shown.
 */
public class KSFrontIssueView extends KSIssueView
{
    /**
     * Called with the version picked in the version dialog, and only while a listener is set.
     */
    public interface OnSelectVersionListerer
    {
        void onSelectVersion(KCVersion version);
    }

    public static class Holder extends RecyclerView.ViewHolder
    {
        public Holder(@NonNull KSFrontIssueView view)
        {
            super(view);
        }

        public KSFrontIssueView getHeaderView()
        {
            return (KSFrontIssueView) itemView;
        }
    }

    private final TextView mTitleView;
    private final TextView mVersionView;
    @Nullable
    private OnSelectVersionListerer mOnSelectVersionListener;

    public KSFrontIssueView(KSRootActivity activity)
    {
        super(activity);
        KSConfiguration configuration = activity.getAppConfiguration();
        mTitleView = new TextView(activity);
        mTitleView.setTextColor(configuration.frontIssueTitleColor());
        mTitleView.setTextSize(configuration.frontIssueTitleFontSize(activity));
        mTitleView.setTypeface(configuration.frontIssueTitleFontFace());
        // Index 1 puts the title after the cover, which the parent constructor added first, and
        // before the issue's name.
        addView(mTitleView, 1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mNameView.setTextColor(configuration.frontIssueColor());
        mNameView.setTextSize(configuration.frontIssueFontSize());
        mNameView.setTypeface(configuration.frontIssueFontFace(activity));
        mVersionView = new TextView(activity);
        mVersionView.setTextColor(configuration.themeMainTintColor(activity));
        mVersionView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_down_black_24dp, 0);
        mVersionView.setVisibility(GONE);
        mVersionView.setOnClickListener(v -> showVersions());
        addView(mVersionView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnSelectVersionListener(@Nullable OnSelectVersionListerer listener)
    {
        mOnSelectVersionListener = listener;
    }

    @Override
    public void setIssue(@Nullable KCIssue issue)
    {
        super.setIssue(issue);
        KCVersion version = issue != null ? issue.getParentVersion() : null;
        KCTitle title = version != null ? version.getParentTitle() : null;
        mTitleView.setText(title != null ? title.getName() : null);
        mVersionView.setText(version != null ? version.getName() : null);
        // versions() runs the Realm query; a title with versions A and B in the catalogue gives
        // size 2 and shows the label, while a single version keeps it hidden.
        mVersionView.setVisibility(versions() != null && versions().size() > 1 ? VISIBLE : GONE);
    }

    /** The catalogue versions of the shown issue's title, or null without an issue. */
    @Nullable
    private RealmResults<KCVersion> versions()
    {
        // Reads mIssue, so it follows the issue last passed to setIssue; the parent's recycle
        // nulls it, making this return null.
        KCVersion version = mIssue != null ? mIssue.getParentVersion() : null;
        if (version == null || version.getParentTitle() == null)
        {
            return null;
        }
        // Matching the parent title's objectId and inCatalog true leaves out other titles'
        // versions and versions outside the catalogue.
        return Utils.getRealmInstance().where(KCVersion.class)
                .equalTo("parentTitle.objectId", version.getParentTitle().getObjectId())
                .equalTo("inCatalog", Boolean.TRUE)
                .findAll();
    }

    private void showVersions()
    {
        // Queried at tap time, so the dialog lists the catalogue as it is then rather than as it
        // was when the issue was set.
        final RealmResults<KCVersion> versions = versions();
        if (versions == null)
        {
            return;
        }
        CharSequence[] names = new CharSequence[versions.size()];
        for (int i = 0; i < names.length; i++)
        {
            names[i] = versions.get(i).getName();
        }
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.ks_kiosk_version_picker_title)
                .setItems(names, (dialog, which) -> {
                    // The bound check keeps a tap from indexing past live results that shrank
                    // while the dialog was open.
                    if (mOnSelectVersionListener != null && which < versions.size())
                    {
                        mOnSelectVersionListener.onSelectVersion(versions.get(which));
                    }
                })
                .setNegativeButton(R.string.ks_kiosk_version_picker_cancel, null)
                .show();
    }

    @Override
    public void recycle()
    {
        // Hides the version label until the next setIssue decides again.
        super.recycle();
        mTitleView.setText(null);
        mVersionView.setVisibility(GONE);
    }
}
