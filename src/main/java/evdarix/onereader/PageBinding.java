/*
 * Inflates or wraps a page_view_holder layout and keeps three views: the FrameLayout root, the
 * PdfZoomView that shows the page and the progress bar over it.
 */
package evdarix.onereader;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.evdarix.onereader.R;
import com.evdarix.onereader.feature.zoom.PdfZoomView;

/**
 * Holds the views of page_view_holder: the zoomable page and its progress bar.
 */
public final class PageBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;
    @NonNull
    public final PdfZoomView pageImage;
    @NonNull
    public final ProgressBar pageProgressBar;

    private PageBinding(@NonNull FrameLayout rootView, @NonNull PdfZoomView pageImage,
            @NonNull ProgressBar pageProgressBar) {
        this.rootView = rootView;
        this.pageImage = pageImage;
        this.pageProgressBar = pageProgressBar;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static PageBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated unattached so the parent lends its layout params, then added by hand only when
        // attachToParent is true, which then requires a non-null parent.
        View root = inflater.inflate(R.layout.page_view_holder, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PageBinding bind(@NonNull View rootView) {
        // Both children are looked up by id under the root; the root must be a FrameLayout, or the
        // cast throws.
        return new PageBinding((FrameLayout) rootView,
                rootView.findViewById(R.id.pageImage),
                rootView.findViewById(R.id.pageProgressBar));
    }
}
