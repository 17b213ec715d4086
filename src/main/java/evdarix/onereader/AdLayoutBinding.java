/*
 * A view binding for the advert layout, built the same way: inflate creates the view and bind
 * fetches its container frame by id. Callers keep the binding and reach the root through getRoot.
 */
package evdarix.onereader;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.evdarix.onereader.R;

/**
 * Holds the views of ad_layout: the frame an advert page shows its zoomable image in.
 */
public final class AdLayoutBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;
    @NonNull
    public final FrameLayout container;

    private AdLayoutBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout container) {
        this.rootView = rootView;
        this.container = container;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static AdLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToParent false lets the parent supply layout params without
        // attaching the view; attaching is left to addView below.
        View root = inflater.inflate(R.layout.ad_layout, parent, false);
        if (attachToParent) {
            // Reached only when attaching is requested, so parent must be non-null in that case.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static AdLayoutBinding bind(@NonNull View rootView) {
        // The root must be a FrameLayout, or the cast throws ClassCastException.
        return new AdLayoutBinding((FrameLayout) rootView,
                rootView.findViewById(R.id.container));
    }
}
