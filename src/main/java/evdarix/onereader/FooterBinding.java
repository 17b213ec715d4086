/*
 * Wraps a footer view that was inflated elsewhere: bind is the only way to build one, and it keeps
 * the root as a FrameLayout with the background view found beneath it.
 */
package evdarix.onereader;

import android.view.View;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.evdarix.onereader.R;

/**
 * Holds the views of footer: a placeholder row and the tinted background under it.
 */
public final class FooterBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;
    @NonNull
    public final View backgroundView;

    private FooterBinding(@NonNull FrameLayout rootView, @NonNull View backgroundView) {
        this.rootView = rootView;
        this.backgroundView = backgroundView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FooterBinding bind(@NonNull View rootView) {
        // The root must be a FrameLayout, or the cast throws.
        return new FooterBinding((FrameLayout) rootView, rootView.findViewById(R.id.backgroundView));
    }
}
