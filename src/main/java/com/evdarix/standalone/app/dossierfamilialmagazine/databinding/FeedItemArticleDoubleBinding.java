/*
 * Wraps an inflated feed_item_article_double layout in an object that holds the root and eight
 * required child views. Both inflate overloads create the view tree and pass it to bind. bind
 * resolves every child by ID and calls the constructor only when all of them are found; otherwise
 * it throws a NullPointerException naming the first ID that failed. Callers then read the public
 * final fields instead of repeating findViewById lookups.
 */
package com.evdarix.standalone.app.dossierfamilialmagazine.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdarix.standalone.app.dossierfamilialmagazine.R;

public final class FeedItemArticleDoubleBinding implements ViewBinding {
    @NonNull
    public final FrameLayout banner;
    @NonNull
    public final TextView date;
    @NonNull
    public final TextView description2;
    @NonNull
    public final Guideline guide;
    @NonNull
    public final ImageView picture;
    /**
     * Returned by getRoot; bind casts the passed view to ConstraintLayout, so the layout's root
     * must be one or the cast throws ClassCastException.
     */
    @NonNull
    public final ConstraintLayout rootView;
    @NonNull
    public final TextView surtitle;
    @NonNull
    public final TextView title;
    @NonNull
    public final AppCompatImageView videoPlay;

    public FeedItemArticleDoubleBinding(@NonNull ConstraintLayout rootView, @NonNull FrameLayout banner, @NonNull TextView date, @NonNull TextView description2, @NonNull Guideline guide, @NonNull ImageView picture, @NonNull TextView surtitle, @NonNull TextView title, @NonNull AppCompatImageView videoPlay) {
        this.rootView = rootView;
        this.banner = banner;
        this.date = date;
        this.description2 = description2;
        this.guide = guide;
        this.picture = picture;
        this.surtitle = surtitle;
        this.title = title;
        this.videoPlay = videoPlay;
    }

    @Override // androidx.viewbinding.ViewBinding
    @NonNull
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    /**
     * Inflates with no parent and without attaching, so the returned root is detached and gets no
     * layout params from a container.
     */
    @NonNull
    public static FeedItemArticleDoubleBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater is always told not to attach; when attachToParent is true the root is added
     * with addView afterwards, which needs a non-null parent or it throws NullPointerException.
     */
    @NonNull
    public static FeedItemArticleDoubleBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.feed_item_article_double, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up banner, date, description2, guide, picture, surtitle, title and video_play in that
     * order, stopping at the first null. The variable id always holds the ID being tried, so the
     * fall-through path knows which view was absent: if picture is missing, id equals R.id.picture
     * when the nested ifs exit.
     */
    @NonNull
    public static FeedItemArticleDoubleBinding bind(@NonNull View rootView) {
        int id = R.id.banner;
        FrameLayout banner = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
        if (banner != null) {
            id = R.id.date;
            TextView date = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (date != null) {
                id = R.id.description2;
                TextView description2 = (TextView) ViewBindings.findChildViewById(rootView, id);
                if (description2 != null) {
                    id = R.id.guide;
                    Guideline guide = (Guideline) ViewBindings.findChildViewById(rootView, id);
                    if (guide != null) {
                        id = R.id.picture;
                        ImageView picture = (ImageView) ViewBindings.findChildViewById(rootView, id);
                        if (picture != null) {
                            id = R.id.surtitle;
                            TextView surtitle = (TextView) ViewBindings.findChildViewById(rootView, id);
                            if (surtitle != null) {
                                id = R.id.title;
                                TextView title = (TextView) ViewBindings.findChildViewById(rootView, id);
                                if (title != null) {
                                    id = R.id.video_play;
                                    AppCompatImageView videoPlay = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
                                    if (videoPlay != null) {
                                        return new FeedItemArticleDoubleBinding((ConstraintLayout) rootView, banner, date, description2, guide, picture, surtitle, title, videoPlay);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Turns the failing ID into its resource name for the exception message, so a missing view
        // surfaces at bind time rather than as a later null field.
        String missingId = rootView.getResources().getResourceName(id);
        NullPointerException nullPointerException = new NullPointerException("Missing required view with ID: ".concat(missingId));
        throw nullPointerException;
    }
}
