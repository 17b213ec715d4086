/*
 * Inflates or binds fragment_base_web_view and hands out its five views: a web view, a progress
 * bar, and an error layout with a text and an icon. inflate always goes through bind, which looks
 * each id up below the root in a fixed order and fails on the first one missing.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdarix.mlks.R;

/**
 * Holds the views of fragment_base_web_view: the web view, its progress bar and the error layout.
 */
public final class FragmentBaseWebViewBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;
    @NonNull
    public final WebView customWebView;
    @NonNull
    public final LinearLayout errorLayout;
    @NonNull
    public final TextView oupsTextView;
    @NonNull
    public final ProgressBar progressBar;
    @NonNull
    public final ImageView smileyIcon;

    private FragmentBaseWebViewBinding(@NonNull FrameLayout rootView, @NonNull WebView customWebView, @NonNull LinearLayout errorLayout, @NonNull TextView oupsTextView, @NonNull ProgressBar progressBar, @NonNull ImageView smileyIcon) {
        this.rootView = rootView;
        this.customWebView = customWebView;
        this.errorLayout = errorLayout;
        this.oupsTextView = oupsTextView;
        this.progressBar = progressBar;
        this.smileyIcon = smileyIcon;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentBaseWebViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout parameters here. The view is added to it afterwards when
        // attachToParent is true, and the root, not the parent, is bound.
        View root = inflater.inflate(R.layout.fragment_base_web_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentBaseWebViewBinding bind(@NonNull View rootView) {
        // id is overwritten before each lookup, so when the chain stops it still holds the id that
        // was not found.
        int id = R.id.custom_web_view;
        WebView customWebView = ViewBindings.findChildViewById(rootView, id);
        if (customWebView != null) {
            id = R.id.error_layout;
            LinearLayout errorLayout = ViewBindings.findChildViewById(rootView, id);
            if (errorLayout != null) {
                id = R.id.oups_text_view;
                TextView oupsTextView = ViewBindings.findChildViewById(rootView, id);
                if (oupsTextView != null) {
                    id = R.id.progress_bar;
                    ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
                    if (progressBar != null) {
                        id = R.id.smiley_icon;
                        ImageView smileyIcon = ViewBindings.findChildViewById(rootView, id);
                        if (smileyIcon != null) {
                            // The cast assumes the layout's top view is a FrameLayout; any other
                            // type raises ClassCastException here, after all five lookups have
                            // succeeded.
                            return new FragmentBaseWebViewBinding((FrameLayout) rootView, customWebView, errorLayout, oupsTextView, progressBar, smileyIcon);
                        }
                    }
                }
            }
        }
        // Only the first missing view is named: if error_layout is absent, the message names
        // error_layout even when later views are missing too, because those are never looked up.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
