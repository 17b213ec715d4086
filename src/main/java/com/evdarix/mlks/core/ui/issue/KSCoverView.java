/*
 * Shows an issue's cover thumbnail inside a padded frame whose padding is the border, over a light
 * grey background that shows until Glide fills the image. setIssue starts the load and sets the
 * issue's name as the image's content description. recycle undoes both and clears Glide's request,
 * so a reused cell does not show the previous cover.
 */
package com.evdarix.mlks.core.ui.issue;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.evdarix.lib.mlkc.model.KCIssue;

/**
 * The cover of an issue inside a border: its thumbnail, over a placeholder colour while it loads.
 */
public class KSCoverView extends LinearLayout
{
    private final ImageView mImageView;
    @Nullable
    private KCIssue mIssue;

    public KSCoverView(Context context, int border)
    {
        super(context);
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mImageView.setBackgroundColor(Color.LTGRAY);
        addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setBorder(border);
    }

    public ImageView getImageView()
    {
        return mImageView;
    }

    @Nullable
    public KCIssue getIssue()
    {
        return mIssue;
    }

    public void setIssue(@Nullable KCIssue issue)
    {
        mIssue = issue;
        mImageView.setContentDescription(issue != null ? issue.getName() : null);
        if (issue != null) {
            // Loading with the application context ties the request to the app's lifetime rather
            // than to the lifecycle of this view's activity.
            Glide.with(getContext().getApplicationContext()).load(KCIssue.coverThumbnail(issue)).into(mImageView);
        }
    }

    /** The border around the cover, in pixels. */
    public void setBorder(int border)
    {
        setPadding(border, border, border, border);
    }

    public void recycle()
    {
        setIssue(null);
        Glide.with(getContext().getApplicationContext()).clear(mImageView);
        mImageView.setImageDrawable(null);
    }
}
