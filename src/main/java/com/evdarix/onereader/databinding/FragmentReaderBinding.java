/*
 * Inflates fragment_reader and finds its four child views once, so callers reach them through
 * fields instead of repeated lookups. inflate always hands bind the inflated layout itself. bind
 * casts that view to FrameLayout and looks up each child by id.
 */
package com.evdarix.onereader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.evdarix.onereader.R;
import com.google.android.material.progressindicator.LinearProgressIndicator;

/**
 * Holds the views of fragment_reader: the page advert, its back button and the countdown.
 */
public final class FragmentReaderBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;
    @NonNull
    public final ImageView advertImage;
    @NonNull
    public final ImageButton backButton;
    @NonNull
    public final TextView progressText;
    @NonNull
    public final LinearProgressIndicator progressIndicator;

    /**
     * Private: instances come only from inflate or bind.
     */
    private FragmentReaderBinding(@NonNull FrameLayout rootView, @NonNull ImageView advertImage,
            @NonNull ImageButton backButton, @NonNull TextView progressText,
            @NonNull LinearProgressIndicator progressIndicator) {
        this.rootView = rootView;
        this.advertImage = advertImage;
        this.backButton = backButton;
        this.progressText = progressText;
        this.progressIndicator = progressIndicator;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentReaderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false keeps root as the inflated layout; with true the inflater would return the
        // parent, and bind would cast and search the wrong view.
        View root = inflater.inflate(R.layout.fragment_reader, parent, false);
        if (attachToParent) {
            // The parent still supplies the layout params during inflation, so adding the view
            // afterwards lays it out as inflating with attachment would.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentReaderBinding bind(@NonNull View rootView) {
        // A root that is not a FrameLayout throws ClassCastException; findViewById returns null
        // for an id it cannot find under rootView.
        return new FragmentReaderBinding((FrameLayout) rootView,
                rootView.findViewById(R.id.advertImage),
                rootView.findViewById(R.id.backButton),
                rootView.findViewById(R.id.progressText),
                rootView.findViewById(R.id.progressIndicator));
    }
}
