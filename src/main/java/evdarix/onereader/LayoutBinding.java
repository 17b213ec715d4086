/*
 * Inflates or wraps the loading placeholder layout, whose root LinearLayout is also exposed as
 * linearContainer.
 */
package evdarix.onereader;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.evdarix.onereader.R;

/**
 * Holds the views of or_loading_layout: the placeholder bars of a page that is loading.
 */
public final class LayoutBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final LinearLayout linearContainer;

    private LayoutBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout linearContainer) {
        this.rootView = rootView;
        this.linearContainer = linearContainer;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated unattached so the parent's layout params still apply, then attached by hand
        // only when asked.
        View root = inflater.inflate(R.layout.or_loading_layout, parent, false);
        if (attachToParent) {
            // The parent must be non-null when attachToParent is true.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutBinding bind(@NonNull View rootView) {
        // The root itself is the container, so both fields hold the same view; a root that is not
        // a LinearLayout makes the cast throw.
        return new LayoutBinding((LinearLayout) rootView,
                (LinearLayout) rootView);
    }
}
