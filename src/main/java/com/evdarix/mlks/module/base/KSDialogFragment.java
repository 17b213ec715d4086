/*
 * Base for screens that build their own content and can show it either as a dialog or embedded.
 * onCreateView asks the subclass for its content through onCreateContentView. Embedded, that
 * content is returned as is. In dialog mode it is placed under a toolbar titled by getTitle, with
 * a back icon that dismisses the dialog when isBackIconDisplayed returns true. mRootActivity holds
 * the host only between attach and detach, and only if the host is a KSRootActivity.
 */
package com.evdarix.mlks.module.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.evdarix.mlks.core.KSRootActivity;

/**
 * A kiosk screen that can be shown as a dialog or pushed in the root activity's container. Its
 * view is a toolbar with the screen's title (and a back icon that closes it when asked for) above
 * the content the subclass builds.
 */
public abstract class KSDialogFragment extends DialogFragment implements KSModuleInterface {

    @Nullable
    public KSRootActivity mRootActivity;

    @Nullable
    public abstract View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public boolean isBackIconDisplayed() {
        return false;
    }

    @Nullable
    @Override
    public String getTitle(@NonNull Context context) {
        return null;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Any other host leaves mRootActivity null, so subclasses must handle null.
        if (getActivity() instanceof KSRootActivity) {
            mRootActivity = (KSRootActivity) getActivity();
        }
    }

    @Override
    public void onDetach() {
        mRootActivity = null;
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View content = onCreateContentView(inflater, container, savedInstanceState);
        // A null content is returned as is, so no toolbar is built around nothing.
        if (content == null || !getShowsDialog()) {
            return content;
        }
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(inflater.getContext());
        toolbar.setTitle(getTitle(inflater.getContext()));
        if (isBackIconDisplayed()) {
            toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
            toolbar.setNavigationOnClickListener(v -> dismiss());
        }
        layout.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 makes the content take all the height left under the wrap_content
        // toolbar.
        layout.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return layout;
    }
}
