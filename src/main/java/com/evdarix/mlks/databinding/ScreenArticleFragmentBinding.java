/*
 * Binds the screen_article_fragment layout, a FrameLayout root holding one WebView, to typed
 * fields. Both inflate overloads end in bind, which finds the web view by id under the root and
 * throws a NullPointerException naming that id when it is missing, so a returned binding always
 * has a non-null web view.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdarix.mlks.R;

/**
 * Holds the views of screen_article_fragment: the web view showing the article.
 */
public final class ScreenArticleFragmentBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;
    @NonNull
    public final WebView screenArticleFragmentWebview;

    private ScreenArticleFragmentBinding(@NonNull FrameLayout rootView, @NonNull WebView screenArticleFragmentWebview) {
        this.rootView = rootView;
        this.screenArticleFragmentWebview = screenArticleFragmentWebview;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ScreenArticleFragmentBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflating with no parent drops the root's layout_ attributes from the XML; use the
        // three-argument form with the container when they matter.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ScreenArticleFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.screen_article_fragment, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ScreenArticleFragmentBinding bind(@NonNull View rootView) {
        int id = R.id.screen_article_fragment_webview;
        WebView screenArticleFragmentWebview = ViewBindings.findChildViewById(rootView, id);
        if (screenArticleFragmentWebview != null) {
            return new ScreenArticleFragmentBinding((FrameLayout) rootView, screenArticleFragmentWebview);
        }
        // getResourceName turns the int id into its package:type/name form for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
