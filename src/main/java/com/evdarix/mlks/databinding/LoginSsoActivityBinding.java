/*
 * Binds the login_sso_activity layout, whose root must be a FrameLayout, to a binding holding its
 * one FallbackView. inflate builds the view tree and passes its root to bind, which looks the
 * fallback view up by id and throws, naming the id, when it is absent.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdarix.components.view.FallbackView;
import com.evdarix.mlks.R;

/**
 * Holds the views of login_sso_activity: the fallback view shown while the SSO login or logout runs.
 */
public final class LoginSsoActivityBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;
    @NonNull
    public final FallbackView ssoLoginFallbackView;

    private LoginSsoActivityBinding(@NonNull FrameLayout rootView, @NonNull FallbackView ssoLoginFallbackView) {
        this.rootView = rootView;
        this.ssoLoginFallbackView = ssoLoginFallbackView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LoginSsoActivityBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LoginSsoActivityBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout parameters here; when attachToParent is true it must be
        // non-null, because the root is then added to it.
        View root = inflater.inflate(R.layout.login_sso_activity, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LoginSsoActivityBinding bind(@NonNull View rootView) {
        int id = R.id.sso_login_fallback_view;
        FallbackView ssoLoginFallbackView = ViewBindings.findChildViewById(rootView, id);
        if (ssoLoginFallbackView != null) {
            // The cast throws ClassCastException if the layout's root is not a FrameLayout.
            return new LoginSsoActivityBinding((FrameLayout) rootView, ssoLoginFallbackView);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
