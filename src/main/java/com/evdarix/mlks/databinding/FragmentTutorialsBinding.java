/*
 * Binds the views of the fragment_tutorials layout to typed fields. Both inflate overloads inflate
 * the layout and hand its root to bind. bind looks up the tab layout, the skip button and the view
 * pager by id, and builds the binding only when all three are found; otherwise it throws and names
 * the first missing id. The root must be a LinearLayout, since bind casts it to one.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;
import com.google.android.material.tabs.TabLayout;

import com.evdarix.mlks.R;

/**
 * Holds the views of fragment_tutorials: the pages, their indicator tabs and the skip button.
 */
public final class FragmentTutorialsBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final TabLayout intoTabLayout;
    @NonNull
    public final Button skipButton;
    @NonNull
    public final ViewPager2 viewPager;

    private FragmentTutorialsBinding(@NonNull LinearLayout rootView, @NonNull TabLayout intoTabLayout, @NonNull Button skipButton, @NonNull ViewPager2 viewPager) {
        this.rootView = rootView;
        this.intoTabLayout = intoTabLayout;
        this.skipButton = skipButton;
        this.viewPager = viewPager;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentTutorialsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentTutorialsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed only for layout parameters, and attaching is done by hand below, so
        // attachToParent true needs a non-null parent.
        View root = inflater.inflate(R.layout.fragment_tutorials, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentTutorialsBinding bind(@NonNull View rootView) {
        // id is reassigned before each lookup so that, on failure, it holds the id that was not
        // found: with the tab layout present but no skip button, the message names skipButton.
        int id = R.id.intoTabLayout;
        TabLayout intoTabLayout = ViewBindings.findChildViewById(rootView, id);
        if (intoTabLayout != null) {
            id = R.id.skipButton;
            Button skipButton = ViewBindings.findChildViewById(rootView, id);
            if (skipButton != null) {
                id = R.id.viewPager;
                ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
                if (viewPager != null) {
                    return new FragmentTutorialsBinding((LinearLayout) rootView, intoTabLayout, skipButton, viewPager);
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
