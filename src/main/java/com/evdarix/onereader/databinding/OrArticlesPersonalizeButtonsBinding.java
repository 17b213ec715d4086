/*
 * Groups the article reader's ten buttons and their LinearLayout, so callers wire them through
 * fields. bind looks up every view by id under the view it is given. The root comes from the
 * personalizeBottomButtons lookup, not from the argument, so the argument only sets where the
 * search starts. findViewById also matches the view itself, so the inflated layout works when its
 * own id is personalizeBottomButtons.
 */
package com.evdarix.onereader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.evdarix.onereader.R;

/**
 * Holds the articles reader's bottom buttons (display mode, text size, line spacing, listen, bookmark, share);
 * bind() finds them under any view that includes or_articles_personalize_buttons.
 */
public final class OrArticlesPersonalizeButtonsBinding implements ViewBinding {
    /**
     * The view found by id personalizeBottomButtons, which need not be the view passed to bind.
     */
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final Button displayLightButton;
    @NonNull
    public final Button displayDarkButton;
    @NonNull
    public final Button displayAutoButton;
    @NonNull
    public final Button textSizeDecreaseButton;
    @NonNull
    public final Button textSizeIncreaseButton;
    @NonNull
    public final Button lineSpacingDecreaseButton;
    @NonNull
    public final Button lineSpacingIncreaseButton;
    @NonNull
    public final Button listenButton;
    @NonNull
    public final Button bookmarkButton;
    @NonNull
    public final Button shareButton;
    /**
     * Found by the same id as rootView, so both fields hold one object.
     */
    @NonNull
    public final LinearLayout personalizeBottomButtons;

    /**
     * Private; built only by bind, which supplies every argument.
     */
    private OrArticlesPersonalizeButtonsBinding(@NonNull LinearLayout rootView, @NonNull Button displayLightButton, @NonNull Button displayDarkButton, @NonNull Button displayAutoButton, @NonNull Button textSizeDecreaseButton, @NonNull Button textSizeIncreaseButton, @NonNull Button lineSpacingDecreaseButton, @NonNull Button lineSpacingIncreaseButton, @NonNull Button listenButton, @NonNull Button bookmarkButton, @NonNull Button shareButton, @NonNull LinearLayout personalizeBottomButtons) {
        this.rootView = rootView;
        this.displayLightButton = displayLightButton;
        this.displayDarkButton = displayDarkButton;
        this.displayAutoButton = displayAutoButton;
        this.textSizeDecreaseButton = textSizeDecreaseButton;
        this.textSizeIncreaseButton = textSizeIncreaseButton;
        this.lineSpacingDecreaseButton = lineSpacingDecreaseButton;
        this.lineSpacingIncreaseButton = lineSpacingIncreaseButton;
        this.listenButton = listenButton;
        this.bookmarkButton = bookmarkButton;
        this.shareButton = shareButton;
        this.personalizeBottomButtons = personalizeBottomButtons;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * There is no one-argument overload here, so a caller without a parent passes null and false.
     */
    @NonNull
    public static OrArticlesPersonalizeButtonsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false keeps root as the inflated layout, searched by bind; it is attached below
        // only when asked.
        View root = inflater.inflate(R.layout.or_articles_personalize_buttons, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static OrArticlesPersonalizeButtonsBinding bind(@NonNull View rootView) {
        // The given view must contain a LinearLayout with id personalizeBottomButtons. Another
        // view type under that id throws ClassCastException, and a missing id leaves rootView
        // null.
        return new OrArticlesPersonalizeButtonsBinding((LinearLayout) rootView.findViewById(R.id.personalizeBottomButtons),
                rootView.findViewById(R.id.displayLightButton),
                rootView.findViewById(R.id.displayDarkButton),
                rootView.findViewById(R.id.displayAutoButton),
                rootView.findViewById(R.id.textSizeDecreaseButton),
                rootView.findViewById(R.id.textSizeIncreaseButton),
                rootView.findViewById(R.id.lineSpacingDecreaseButton),
                rootView.findViewById(R.id.lineSpacingIncreaseButton),
                rootView.findViewById(R.id.listenButton),
                rootView.findViewById(R.id.bookmarkButton),
                rootView.findViewById(R.id.shareButton),
                rootView.findViewById(R.id.personalizeBottomButtons));
    }
}
