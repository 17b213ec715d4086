/*
 * Wraps one_reader_activity, whose root view is itself the container. getRoot() and
 * oneReaderContainer therefore return the same FrameLayout, and bind does no id lookup.
 */
package com.evdarix.onereader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.evdarix.onereader.R;

/**
 * Holds the views of one_reader_activity: the container the reader fragments fill.
 */
public final class OneReaderActivityBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;
    @NonNull
    public final FrameLayout oneReaderContainer;

    private OneReaderActivityBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout oneReaderContainer) {
        this.rootView = rootView;
        this.oneReaderContainer = oneReaderContainer;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * With no parent, the root gets no layout params from one and is not attached.
     */
    @NonNull
    public static OneReaderActivityBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static OneReaderActivityBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false keeps root as the inflated layout; attaching is done separately below.
        View root = inflater.inflate(R.layout.one_reader_activity, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static OneReaderActivityBinding bind(@NonNull View rootView) {
        // @NonNull is not enforced at runtime, so a null argument fails here with a named
        // exception rather than later in a cast.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        // Both casts throw ClassCastException if the layout's root is not a FrameLayout.
        return new OneReaderActivityBinding((FrameLayout) rootView, (FrameLayout) rootView);
    }
}
