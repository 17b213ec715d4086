/*
 * Gives typed references to the views of the or_toolbar layout, so callers need no lookups of
 * their own. inflate builds the layout and hands its root to bind. bind finds each child once by
 * its id and keeps it in a final field, so the layout must contain every id listed there. The root
 * stays private and is reached through getRoot, which callers use to show or hide the whole
 * toolbar.
 */
package com.evdarix.onereader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.evdarix.onereader.R;
import com.evdarix.onereader.feature.summary.view.SummarySearchView;
import com.evdarix.onereader.feature.summary.view.ToolbarSummarySearchResultCounter;
import com.google.android.material.progressindicator.LinearProgressIndicator;

/**
 * Holds the views of or_toolbar: close, logo, title and subtitle, search result counter, search and summary
 * buttons, the search field, the reading progress.
 */
public final class OrToolbarBinding implements ViewBinding {
    /**
     * The layout's outermost view; bind casts it to LinearLayout, so a root of any other type
     * throws ClassCastException.
     */
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final FrameLayout appBar;
    @NonNull
    public final Button closeButton;
    @NonNull
    public final ImageView toolbarLogo;
    @NonNull
    public final TextView toolbarTitle;
    @NonNull
    public final TextView toolbarSubtitle;
    @NonNull
    public final ToolbarSummarySearchResultCounter searchResultCounter;
    @NonNull
    public final ImageButton searchButton;
    @NonNull
    public final Button summaryButton;
    @NonNull
    public final SummarySearchView searchView;
    @NonNull
    public final LinearProgressIndicator readingProgress;

    private OrToolbarBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout appBar, @NonNull Button closeButton, @NonNull ImageView toolbarLogo, @NonNull TextView toolbarTitle, @NonNull TextView toolbarSubtitle, @NonNull ToolbarSummarySearchResultCounter searchResultCounter, @NonNull ImageButton searchButton, @NonNull Button summaryButton, @NonNull SummarySearchView searchView, @NonNull LinearProgressIndicator readingProgress) {
        this.rootView = rootView;
        this.appBar = appBar;
        this.closeButton = closeButton;
        this.toolbarLogo = toolbarLogo;
        this.toolbarTitle = toolbarTitle;
        this.toolbarSubtitle = toolbarSubtitle;
        this.searchResultCounter = searchResultCounter;
        this.searchButton = searchButton;
        this.summaryButton = summaryButton;
        this.searchView = searchView;
        this.readingProgress = readingProgress;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static OrToolbarBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // With attachment off, the returned view is the layout's own root rather than parent,
        // which is what bind needs; parent still supplies the root's layout parameters.
        View root = inflater.inflate(R.layout.or_toolbar, parent, false);
        // Adding the view by hand afterwards attaches it while keeping the root in hand; parent
        // must then be non-null.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static OrToolbarBinding bind(@NonNull View rootView) {
        // Each view is looked up once here, so later code reads the fields instead of searching
        // the tree again.
        return new OrToolbarBinding((LinearLayout) rootView,
                rootView.findViewById(R.id.appBar),
                rootView.findViewById(R.id.closeButton),
                rootView.findViewById(R.id.toolbarLogo),
                rootView.findViewById(R.id.toolbarTitle),
                rootView.findViewById(R.id.toolbarSubtitle),
                rootView.findViewById(R.id.searchResultCounter),
                rootView.findViewById(R.id.searchButton),
                rootView.findViewById(R.id.summaryButton),
                rootView.findViewById(R.id.searchView),
                rootView.findViewById(R.id.readingProgress));
    }
}
