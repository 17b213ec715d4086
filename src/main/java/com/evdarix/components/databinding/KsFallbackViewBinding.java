/*
 * Holds typed references to the six child views of the fallback layout so callers skip repeated ID
 * lookups. inflate attaches the layout to a given parent and hands that parent to bind. bind looks
 * up each child by its R.id value and fails with a NullPointerException naming the first ID it
 * cannot find. The root returned by getRoot is whatever view was bound, which after inflate is the
 * parent itself.
 */
package com.evdarix.components.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdarix.components.R;

public final class KsFallbackViewBinding implements ViewBinding {
    @NonNull
    public final Button fallbackViewCancelButton;
    @NonNull
    public final TextView fallbackViewDescription;
    @NonNull
    public final ImageView fallbackViewImage;
    @NonNull
    public final Group fallbackViewMessageGroup;
    @NonNull
    public final ProgressBar fallbackViewProgressBar;
    @NonNull
    public final TextView fallbackViewTitle;
    /**
     * Not annotated, but bind stores here the view it was given.
     */
    public final View rootView;

    public KsFallbackViewBinding(@NonNull View rootView, @NonNull Button fallbackViewCancelButton, @NonNull TextView fallbackViewDescription, @NonNull ImageView fallbackViewImage, @NonNull Group fallbackViewMessageGroup, @NonNull ProgressBar fallbackViewProgressBar, @NonNull TextView fallbackViewTitle) {
        this.rootView = rootView;
        this.fallbackViewCancelButton = fallbackViewCancelButton;
        this.fallbackViewDescription = fallbackViewDescription;
        this.fallbackViewImage = fallbackViewImage;
        this.fallbackViewMessageGroup = fallbackViewMessageGroup;
        this.fallbackViewProgressBar = fallbackViewProgressBar;
        this.fallbackViewTitle = fallbackViewTitle;
    }

    @Override // androidx.viewbinding.ViewBinding
    @NonNull
    public View getRoot() {
        return this.rootView;
    }

    @NonNull
    public static KsFallbackViewBinding bind(@NonNull View rootView) {
        // i keeps the ID of the latest lookup, so when a lookup returns null and control falls
        // through the nested ifs, the message below names that ID; with the cancel button found
        // and the description absent, i still holds R.id.fallback_view_description.
        int i = R.id.fallback_view_cancel_button;
        Button fallbackViewCancelButton = (Button) ViewBindings.findChildViewById(rootView, i);
        if (fallbackViewCancelButton != null) {
            i = R.id.fallback_view_description;
            TextView fallbackViewDescription = (TextView) ViewBindings.findChildViewById(rootView, i);
            if (fallbackViewDescription != null) {
                i = R.id.fallback_view_image;
                ImageView fallbackViewImage = (ImageView) ViewBindings.findChildViewById(rootView, i);
                if (fallbackViewImage != null) {
                    i = R.id.fallback_view_message_group;
                    Group fallbackViewMessageGroup = (Group) ViewBindings.findChildViewById(rootView, i);
                    if (fallbackViewMessageGroup != null) {
                        i = R.id.fallback_view_progress_bar;
                        ProgressBar fallbackViewProgressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, i);
                        if (fallbackViewProgressBar != null) {
                            i = R.id.fallback_view_title;
                            TextView fallbackViewTitle = (TextView) ViewBindings.findChildViewById(rootView, i);
                            if (fallbackViewTitle != null) {
                                return new KsFallbackViewBinding(rootView, fallbackViewCancelButton, fallbackViewDescription, fallbackViewImage, fallbackViewMessageGroup, fallbackViewProgressBar, fallbackViewTitle);
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null; getResourceName turns the ID kept in i into a
        // readable resource name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(i)));
    }

    @NonNull
    public static KsFallbackViewBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        // A null parent is rejected with a NullPointerException carrying the word parent, before
        // anything is inflated.
        if (parent != null) {
            // The two-argument inflate attaches the layout's views to parent, which is why the
            // binding is built from parent rather than from a separate layout root.
            inflater.inflate(R.layout.ks_fallback_view, parent);
            return bind(parent);
        }
        throw new NullPointerException("parent");
    }
}
