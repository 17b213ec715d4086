/*
 * Builds the kiosk page for one issue. At the top, a blurred copy of the cover spans the header;
 * the cover sits on the left half, and issue text, title text and an action button sit on the
 * right half. Below them comes a vertical list of detail views. The constructor creates every
 * child once and registers this view with the issue tracker, so that status changes of the issue
 * or its default release refresh the button and the terms section. onMeasure places each child by
 * absolute X/Y and sets its layout params before FrameLayout measures it. recycle should run when
 * the view is discarded.
 */
package com.evdarix.mlks.module.kiosk.issue;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.context.RequestContext;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.KCTitle;
import com.evdarix.lib.mlkc.utilities.logger.Log;
import com.evdarix.mlks.R;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.core.events.KSEvent;
import com.evdarix.mlks.core.ui.form.KSButtonDefault;
import com.evdarix.mlks.core.ui.form.KSButtonPrimary;
import com.evdarix.mlks.core.ui.issue.KSCoverView;
import com.evdarix.mlks.core.utilities.issue.KSIssueTracker;
import com.evdarix.mlks.core.utilities.model.KSTerm;
import com.evdarix.mlks.module.kiosk.issue.details.KSKioskIssueAddInsDetailView;
import com.evdarix.mlks.module.kiosk.issue.details.KSKioskIssuePreviewAndSummaryView;
import com.evdarix.mlks.module.kiosk.issue.details.KSKioskIssueTermsDetailView;
import com.evdarix.mlks.utils.KSActionsUtils;
import com.evdarix.mlks.utils.Utils;

import io.realm.RealmResults;

import java.util.HashMap;
import java.util.Map;

import jp.wasabeef.glide.transformations.BlurTransformation;
import jp.wasabeef.glide.transformations.ColorFilterTransformation;

/**
 * The only constructor takes the root activity and an issue and has no (Context, AttributeSet)
 * form, so this view cannot be inflated from XML.
 */
@SuppressLint("ViewConstructor")
public final class KSKioskIssueContentView extends FrameLayout implements KCIssue.ContextListener, KCIssueRelease.ContextListener {

    public final KSRootActivity rootActivity;

    public final KCIssue issue;
    public final ImageView blurredBackground;
    public final KSCoverView coverView;
    public final TextView issueTextView;
    public final TextView titleTextView;
    public final KSButtonPrimary actionButton;
    public final LinearLayout detailsLayout;
    /**
     * Null when, at construction, the issue already had a right or had no displayable terms; it is
     * never created later, so updateTermsDetailViewVisibility can only show or hide one made here.
     */
    public final KSKioskIssueTermsDetailView termsDetailView;

    public KSKioskIssueContentView(@NonNull final KSRootActivity rootActivity, @NonNull KCIssue issue) {
        super(rootActivity);

        this.rootActivity = rootActivity;

        final KSConfiguration appConfiguration = rootActivity.getAppConfiguration();
        final KCMember member = KCMember.getMainAuthenticatedMember();
        final KCContext kcContext = rootActivity.getKCContext();

        this.issue = issue;

        this.blurredBackground = new ImageView(rootActivity);
        this.blurredBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The placeholder colour is what shows when blurring is disabled, and until the blurred
        // cover finishes loading.
        this.blurredBackground.setBackgroundColor(appConfiguration.kioskBlurredBackgroundPlaceHolderColor());

        if (appConfiguration.kioskEnableBlurredBackground()) {
            // Blur radius 35 with sampling 7, then a semi-transparent black colour filter over the
            // result, so light text stays readable on the header; the result is disk-cached in
            // full.
            RequestOptions opts = new RequestOptions()
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transforms(new BlurTransformation(35 , 7), new ColorFilterTransformation(0x44000000));

            // The request is tied to the activity and is released again in recycle.
            Glide.with(rootActivity).load(KCIssue.cover(issue)).apply(opts).into(this.blurredBackground);
        }

        this.addView(this.blurredBackground);

        this.coverView = new KSCoverView(rootActivity, 0);
        this.coverView.setIssue(issue);
        this.coverView.setBorder(0);
        this.coverView.getImageView().setBackgroundColor(Color.WHITE);
        this.coverView.setElevation(10);
        this.coverView.setGravity(Gravity.TOP | Gravity.RIGHT);
        this.addView(this.coverView);

        this.issueTextView = new TextView(rootActivity);
        this.issueTextView.setText(appConfiguration.frontIssueTextForIssue(issue));
        this.issueTextView.setTextColor(appConfiguration.frontIssueColor());
        this.issueTextView.setTextSize(appConfiguration.frontIssueFontSize());
        this.issueTextView.setTypeface(appConfiguration.frontIssueFontFace(rootActivity));
        this.addView(this.issueTextView);

        this.titleTextView = new TextView(rootActivity);
        KCTitle title = null;
        // The title comes from the issue's parent version's parent title; if either link is
        // missing the text stays empty, but colour, size and font are still applied.
        if (issue.getParentVersion() != null && issue.getParentVersion().getParentTitle() != null) {
            title = issue.getParentVersion().getParentTitle();
        }
        if (title != null) {
            this.titleTextView.setText(appConfiguration.frontIssueTitleTextForTitle(title));
        }
        this.titleTextView.setTextColor(appConfiguration.frontIssueTitleColor());
        this.titleTextView.setTextSize(appConfiguration.frontIssueTitleFontSize(rootActivity));
        this.titleTextView.setTypeface(appConfiguration.frontIssueTitleFontFace());
        // Capped at two ellipsized lines so the stacked text above the header bottom stays bounded
        // in height.
        this.titleTextView.setMaxLines(2);
        this.titleTextView.setEllipsize(TextUtils.TruncateAt.END);
        this.addView(this.titleTextView);

        this.actionButton = new KSButtonPrimary(rootActivity);
        // Text and visibility are derived from configuration, context and issue; the same two
        // calls run again in both status listeners to keep the button current.
        Utils.updateActionButtonText(appConfiguration, kcContext, issue, this.actionButton);
        Utils.updateActionButtonVisibility(appConfiguration, issue, this.actionButton);
        this.addView(this.actionButton);

        // The action button and the cover both trigger the same content request.
        View[] clickable = new View[] {
                this.actionButton ,
                this.coverView
        };
        for (int i = 0 ; i < clickable.length ; i++) {
            clickable[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cover's image view is passed along with the issue and an empty request
                    // context.
                    KSActionsUtils.requestIssueContent(rootActivity, KSKioskIssueContentView.this.issue, RequestContext.none(), coverView.getImageView());
                }
            });
        }

        this.detailsLayout = new LinearLayout(rootActivity);
        this.detailsLayout.setOrientation(LinearLayout.VERTICAL);
        this.detailsLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        // A transparent divider whose intrinsic height is the default spacing; with
        // SHOW_DIVIDER_MIDDLE it inserts that gap only between consecutive detail views, not
        // before the first or after the last.
        this.detailsLayout.setDividerDrawable(new ColorDrawable(Color.TRANSPARENT) {

            @Override
            public int getIntrinsicHeight() {
                return appConfiguration.themeDefaultSpacing(rootActivity);
            }

            @Override
            public int getIntrinsicWidth() {
                // A nonzero width keeps the divider drawable from having an empty size.
                return 1;
            }
        });
        this.addView(this.detailsLayout);

        this.detailsLayout.addView(new KSKioskIssuePreviewAndSummaryView(rootActivity, issue));

        // The sign-in button is added only when authentication is enabled and no member was
        // authenticated at construction; it is not removed if the member signs in later.
        if (appConfiguration.memberEnableAuthentication() && member == null) {
            KSButtonDefault ksbd = new KSButtonDefault(rootActivity);
            ksbd.setText(R.string.ks_kiosk_front_issue_view_signin_button_text);
            ksbd.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.displayAccountModule(rootActivity, false);
                }
            });
            this.detailsLayout.addView(ksbd);
        }

        // The terms view is created only when the issue has no right and at least one term is
        // displayable.
        if (!issue.getHasRight() && KSTerm.getDisplayableTermsForIssue(this.issue).size() > 0) {
            this.termsDetailView = new KSKioskIssueTermsDetailView(rootActivity, this.issue);
            this.termsDetailView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            this.detailsLayout.addView(this.termsDetailView);
        }
        else {
            this.termsDetailView = null;
        }

        // listen to status changes of the issue and its default release
        KSIssueTracker.getInstance(kcContext).addWeakListener(this.issue, KCIssue.getDefaultRelease(kcContext, this.issue), this);

        // add ins views
        RealmResults<KCIssue> addIns = KCIssue.getAddIns(issue);
        // The add-ins section appears only when the issue has at least one add-in.
        if (addIns.size() > 0) {
            this.detailsLayout.addView(new KSKioskIssueAddInsDetailView(rootActivity, addIns));
        }

        // notify that the issue is presented
        Map<String, Object> dic = new HashMap<>(1);
        // The event carries the issue under the key "issue"; it fires on each construction, so
        // rebuilding the view emits it again.
        dic.put("issue" ,  this.issue);
        rootActivity.getKSEvents().onNext(new KSEvent(KSEvent.Event.KIOSK_PRESENT_ISSUE ,  dic));
    }

    /**
     * KCIssue.ContextListener
     */
    @Override
    public void contextDidChangeStatusOfIssue(KCIssue issue, KCIssue.Status status) {
        // The parameters are ignored; everything is recomputed from this view's own issue.
        Utils.updateActionButtonText(this.rootActivity.getAppConfiguration(), this.rootActivity.getKCContext(), this.issue, this.actionButton);
        Utils.updateActionButtonVisibility(this.rootActivity.getAppConfiguration(), this.issue, this.actionButton);
        updateTermsDetailViewVisibility();
    }

    /**
     * KCIssueRelease.ContextListener
     */
    @Override
    public void contextDidChangeStatusOfIssueRelease(KCIssue issue, KCIssueRelease issueRelease, KCIssueRelease.Status status) {
        // A release status change refreshes only the button; terms visibility is left to issue
        // status changes.
        Utils.updateActionButtonText(this.rootActivity.getAppConfiguration(), this.rootActivity.getKCContext(), this.issue, this.actionButton);
        Utils.updateActionButtonVisibility(this.rootActivity.getAppConfiguration(), this.issue, this.actionButton);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // the header height depends on the screen size class
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final KSConfiguration conf = this.rootActivity.getAppConfiguration();

        final int padding = conf.themeDefaultPadding(this.rootActivity);
        final int spacing = conf.themeDefaultSpacing(this.rootActivity);

        // 250 dp on large screens, else 170 dp, converted to pixels; e.g. 170 at density 2.0 gives
        // 340 px.
        final int preferredHeight = Math.round(((Utils.isLargeScreen(this.rootActivity) ? 250 : 170) * (1.0f) * getResources().getDisplayMetrics().density));

        this.blurredBackground.setX(0);
        this.blurredBackground.setY(0);
        this.blurredBackground.getLayoutParams().width = width;
        this.blurredBackground.getLayoutParams().height = preferredHeight;

        // The cover is the smaller of half the width minus padding and spacing, and
        // preferredHeight·1.8/1.3. E.g. width 1080, padding 32, spacing 16, header 340: min(492,
        // 471) = 471 wide, 612 high. A 612 px cover runs below the 340 px blurred header.
        final int coverWidth = Math.min(Math.round(width / 2.0f - padding - spacing), Math.round(preferredHeight * (1.8f) / (1.3f)));
        final int coverHeight = Math.round(coverWidth * (1.3f));

        // The cover's right edge sits one spacing left of the centre line: X = 540 − 471 − 16 = 53
        // in the example.
        this.coverView.setX(Math.round(width / 2.0f - coverWidth) - spacing);
        this.coverView.setY(padding);
        this.coverView.getLayoutParams().width = coverWidth;
        this.coverView.getLayoutParams().height = coverHeight;

        // Text is bottom-aligned inside the header, at 308 in the example, with the issue text
        // lowest and the title stacked directly above it.
        final int textBottom = (preferredHeight - padding);

        // Text starts one spacing right of centre: textX 556, textW 1080 − 556 − 32 = 492.
        final int textX = width / 2 + spacing;
        final int textW = width - textX - padding;

        this.issueTextView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // A height spec of 0 is UNSPECIFIED, so the text wraps its content at the exact width; its
        // measured height is needed before placing it.
        this.issueTextView.measure(MeasureSpec.makeMeasureSpec(textW, MeasureSpec.EXACTLY), 0);
        this.issueTextView.setX(textX);
        this.issueTextView.setY(textBottom - this.issueTextView.getMeasuredHeight());
        this.issueTextView.getLayoutParams().width = textW;

        final int titleTextBottom = textBottom - this.issueTextView.getMeasuredHeight();
        this.titleTextView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        this.titleTextView.measure(MeasureSpec.makeMeasureSpec(textW, MeasureSpec.EXACTLY), 0);
        this.titleTextView.setX(textX);
        this.titleTextView.setY(titleTextBottom - this.titleTextView.getMeasuredHeight());
        this.titleTextView.getLayoutParams().width = textW;

        // The button width is what remains right of textX less the cover's left margin: 1080 − 556
        // − 53 = 471, applied exactly.
        final int maxButtonWidth = Math.round((width - textX) - this.coverView.getX());
        final int _maxButtonWidthMeasureSpec = MeasureSpec.makeMeasureSpec(maxButtonWidth, MeasureSpec.EXACTLY);

        // The button goes just below the header: 340 + 16 = 356 in the example.
        int maxBottom = preferredHeight + spacing;

        // A hidden button is not measured and takes no vertical room.
        if (this.actionButton.getVisibility() == VISIBLE) {
            this.actionButton.measure(_maxButtonWidthMeasureSpec, 0);
            this.actionButton.setX(textX);
            this.actionButton.setY(maxBottom);
            this.actionButton.getLayoutParams().width = this.actionButton.getMeasuredWidth();
            this.actionButton.getLayoutParams().height = this.actionButton.getMeasuredHeight();
            maxBottom += this.actionButton.getLayoutParams().height + spacing;
        }

        // The details start below whichever is lower, the cover bottom (32 + 612 = 644) or the
        // button stack (e.g. 356 + 96 + 16 = 468), plus padding: 676.
        maxBottom = Math.max(Math.round(this.coverView.getY() + this.coverView.getLayoutParams().height), maxBottom);
        maxBottom += padding;

        // The details keep the cover's left margin on both sides: 1080 − 2·53 = 974 wide at X 53.
        final int detailsW = Math.round(width - this.coverView.getX() * 2);
        this.detailsLayout.setX((width - detailsW) / 2);
        this.detailsLayout.setY(maxBottom);
        this.detailsLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        this.detailsLayout.measure(MeasureSpec.makeMeasureSpec(detailsW, MeasureSpec.EXACTLY), 0);
        this.detailsLayout.getLayoutParams().width = detailsW;

        // The layout params set above are what FrameLayout uses to measure the children. The
        // height is forced to exactly the details' bottom plus padding, and the width spec is
        // passed through unchanged.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxBottom + this.detailsLayout.getMeasuredHeight() + padding, MeasureSpec.EXACTLY));
    }

    public void recycle() {
        // release the background image request
        if (this.rootActivity != null) {
            try {
                // Any exception from clearing the request is logged and swallowed so the cover
                // view below is still recycled.
                Glide.with((Activity) this.rootActivity).clear(this.blurredBackground);
            } catch (Exception e) {
                Log.e("KSKioskIssueContentView", "exception clearing background view " +  e.getMessage());
            }
        }

        this.coverView.recycle();
    }

    /**
     * Re-evaluates the construction-time condition. GONE also drops the view from the
     * LinearLayout's layout, along with its surrounding divider gap.
     */
    public void updateTermsDetailViewVisibility() {
        if (this.termsDetailView != null) {
            if (!this.issue.getHasRight() && KSTerm.getDisplayableTermsForIssue(this.issue).size() > 0) {
                this.termsDetailView.setVisibility(View.VISIBLE);
            } else {
                this.termsDetailView.setVisibility(View.GONE);
            }
        }
    }

}
