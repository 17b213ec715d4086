/*
 * Gives typed references to the views of the tutorial layout: a close button, a card around the
 * page list, that list and a skip button. inflate builds the layout and passes its root to bind,
 * which looks up every child by id once; the root must be a ConstraintLayout.
 */
package com.evdarix.onereader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.evdarix.onereader.R;

/**
 * Holds the views of tutorial: the close button and the card with the pages and the skip button.
 */
public final class TutorialBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;
    @NonNull
    public final ImageButton closeButton;
    @NonNull
    public final CardView recyclerCardView;
    @NonNull
    public final RecyclerView recyclerView;
    @NonNull
    public final Button skipButton;

    private TutorialBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton closeButton,
            @NonNull CardView recyclerCardView, @NonNull RecyclerView recyclerView, @NonNull Button skipButton) {
        this.rootView = rootView;
        this.closeButton = closeButton;
        this.recyclerCardView = recyclerCardView;
        this.recyclerView = recyclerView;
        this.skipButton = skipButton;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static TutorialBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Attachment is off so the returned view is the layout's root, not parent; parent only
        // shapes the root's layout parameters.
        View root = inflater.inflate(R.layout.tutorial, parent, false);
        // When asked, the root is added to parent afterwards, so parent may be null only when
        // attachToParent is false.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static TutorialBinding bind(@NonNull View rootView) {
        // The cast fails for any root that is not a ConstraintLayout, such as a view from another
        // layout.
        return new TutorialBinding((ConstraintLayout) rootView,
                rootView.findViewById(R.id.closeButton),
                rootView.findViewById(R.id.recyclerCardView),
                rootView.findViewById(R.id.recyclerView),
                rootView.findViewById(R.id.skipButton));
    }
}
