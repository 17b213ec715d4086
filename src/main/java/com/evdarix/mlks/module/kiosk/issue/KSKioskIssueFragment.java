/*
 * Hosts one kiosk issue inside a ScrollView. Only the issue's object ID travels in the arguments
 * and the saved state; onCreate reloads the issue from Realm with it. onCreateView builds a
 * KSKioskIssueContentView only when the issue is found and valid and the host is a KSRootActivity;
 * otherwise the scroll view is returned empty. onStart copies the title to the activity, and
 * onDestroyView recycles the content view.
 */
package com.evdarix.mlks.module.kiosk.issue;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.logger.Log;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.module.base.KSModuleInterface;

public final class KSKioskIssueFragment extends Fragment implements KSModuleInterface {

    public static final String TAG = "KSKioskIssueFragment";

    /**
     * Shared key for the creation arguments and the saved instance state.
     */
    private static final String ISSUE_OBJECT_ID_KEY = "ISSUE_OBJECT_ID";

    public ScrollView scrollView;
    public KSKioskIssueContentView contentView;
    /**
     * Null when no ID was available or Realm found no matching object.
     */
    public KCIssue issue;

    /**
     * The framework re-creates fragments through this no-argument constructor, so state must come
     * from the bundle, not constructor parameters.
     */
    public KSKioskIssueFragment() {
        // required empty public constructor
    }

    /**
     * @param issue KCIssue that will be displayed
     * @return KSKioskIssueFragment
     */
    @NonNull
    public static KSKioskIssueFragment newInstance(@NonNull final KCIssue issue) {
        KSKioskIssueFragment frag = new KSKioskIssueFragment();

        Bundle bundle = new Bundle();
        // Only the ID is stored, because the Realm object itself is looked up again in onCreate.
        bundle.putString(ISSUE_OBJECT_ID_KEY, issue.getObjectId());
        frag.setArguments(bundle);

        return frag;
    }

    /**
     * KSModuleInterface
     */
    @Override
    public String getTitle(@NonNull final Context context) {
        // Falls back to "Issue" when the lookup produced nothing.
        return this.issue != null ? this.issue.toString() : "Issue";
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get issue object id
        String mIssueId = null;
        // A saved state, when present, is read instead of the arguments.
        if (savedInstanceState != null) {
            mIssueId = savedInstanceState.getString(ISSUE_OBJECT_ID_KEY);
        }
        else if (getArguments() != null) {
            mIssueId = getArguments().getString(ISSUE_OBJECT_ID_KEY);
        }
        // fetch issue object in realm instance
        if (mIssueId != null) {
            // findFirst returns null when no issue has that objectId.
            this.issue = Utils.getRealmInstance().where(KCIssue.class).equalTo("objectId", mIssueId).findFirst();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // main scrollView
        // note that a fragment should have an activity
        this.scrollView = new ScrollView(this.getContext());
        this.scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        Activity mActivity = this.getActivity();
        KSRootActivity ksRootActivity = null;
        // isValid rules out a Realm object that was deleted or whose Realm was closed since
        // onCreate.
        if (this.issue != null && this.issue.isValid() && mActivity instanceof KSRootActivity) {
            ksRootActivity = (KSRootActivity) mActivity;
        }
        // set content view
        if (ksRootActivity != null) {
            this.contentView = new KSKioskIssueContentView(ksRootActivity, this.issue);
            // WRAP_CONTENT height works because the content view sets its own exact height in
            // onMeasure, which lets the scroll view scroll.
            this.contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            this.scrollView.addView(this.contentView);
        }
        // no valid issue or root activity: nothing to add
        else {
            Log.w(TAG, "mIssue is null");
        }

        return this.scrollView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // clean the contentView
        if (this.contentView != null) {
            // Releases the background image request and the cover view; the field still references
            // the recycled view afterwards.
            this.contentView.recycle();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is saved for a missing or invalid issue, so a restore then yields no ID.
        if (this.issue != null && this.issue.isValid()) {
            outState.putString(ISSUE_OBJECT_ID_KEY, this.issue.getObjectId());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        final Activity activity = this.getActivity();
        final Context context = this.getContext();
        if (activity != null && context !=  null) {
            // Runs on every start, so returning to this fragment restores the activity title.
            activity.setTitle(this.getTitle(context));
        }
    }

}
