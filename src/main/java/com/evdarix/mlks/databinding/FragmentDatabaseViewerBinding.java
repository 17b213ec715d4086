/*
 * Inflates or binds fragment_database_viewer, whose root is itself the DrawerLayout, and collects
 * the navigation view, toolbar and web view found below it. Both inflate overloads end in bind,
 * which checks the three children in turn and throws naming the first absent one.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.google.android.material.navigation.NavigationView;

import com.evdarix.mlks.R;

/**
 * Holds the views of fragment_database_viewer: the drawer of Realm classes, the toolbar and the table's web view.
 */
public final class FragmentDatabaseViewerBinding implements ViewBinding {
    @NonNull
    private final DrawerLayout rootView;
    @NonNull
    public final DrawerLayout drawerLayout;
    @NonNull
    public final NavigationView navView;
    @NonNull
    public final Toolbar toolbar;
    @NonNull
    public final WebView webView;

    private FragmentDatabaseViewerBinding(@NonNull DrawerLayout rootView, @NonNull DrawerLayout drawerLayout, @NonNull NavigationView navView, @NonNull Toolbar toolbar, @NonNull WebView webView) {
        this.rootView = rootView;
        this.drawerLayout = drawerLayout;
        this.navView = navView;
        this.toolbar = toolbar;
        this.webView = webView;
    }

    @Override
    @NonNull
    public DrawerLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentDatabaseViewerBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root is created without layout parameters from a container and is
        // never attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentDatabaseViewerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_database_viewer, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentDatabaseViewerBinding bind(@NonNull View rootView) {
        // The root is cast before any lookup, so a layout whose top view is not a DrawerLayout
        // fails with ClassCastException rather than the missing-view error. rootView and
        // drawerLayout end up as the same object.
        DrawerLayout drawerLayout = (DrawerLayout) rootView;
        int id = R.id.nav_view;
        // Lookups search below the root, which is why the drawer itself is taken from the root
        // instead of being found by id.
        NavigationView navView = ViewBindings.findChildViewById(rootView, id);
        if (navView != null) {
            id = R.id.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar != null) {
                id = R.id.web_view;
                WebView webView = ViewBindings.findChildViewById(rootView, id);
                if (webView != null) {
                    return new FragmentDatabaseViewerBinding((DrawerLayout) rootView, drawerLayout, navView, toolbar, webView);
                }
            }
        }
        // With nav_view present but toolbar missing, id still holds R.id.toolbar, so the message
        // names toolbar.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
