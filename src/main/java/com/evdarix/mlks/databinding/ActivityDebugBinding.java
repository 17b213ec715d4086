/*
 * Inflates or binds activity_debug and exposes its FrameLayout root and the FragmentContainerView
 * that hosts the debug screens. bind is the only place the views are looked up, and both inflate
 * overloads end in it.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdarix.mlks.R;

/**
 * Holds the views of activity_debug: the container of the debug screens.
 */
public final class ActivityDebugBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;
    @NonNull
    public final FragmentContainerView navHostFragmentContentDebug;

    private ActivityDebugBinding(@NonNull FrameLayout rootView, @NonNull FragmentContainerView navHostFragmentContentDebug) {
        this.rootView = rootView;
        this.navHostFragmentContentDebug = navHostFragmentContentDebug;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityDebugBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root gets no layout parameters from a container and is
        // not attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityDebugBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false makes inflate return the layout's own root rather than the parent, which
        // bind needs; attaching is then done by hand, and a parent must be given when
        // attachToParent is true.
        View root = inflater.inflate(R.layout.activity_debug, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityDebugBinding bind(@NonNull View rootView) {
        int id = R.id.nav_host_fragment_content_debug;
        FragmentContainerView navHostFragmentContentDebug = ViewBindings.findChildViewById(rootView, id);
        if (navHostFragmentContentDebug != null) {
            return new ActivityDebugBinding((FrameLayout) rootView, navHostFragmentContentDebug);
        }
        // Reached only when the container is absent below the root; the message carries the full
        // resource name of nav_host_fragment_content_debug.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
