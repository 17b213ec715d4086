/*
 * Binds the slideshow_image layout: a FrameLayout root whose ZoomView with id imageView is looked
 * up once and kept in a public field. inflate always inflates detached, adds the root to parent
 * itself only when asked, and then passes that root to bind.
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
import com.evdarix.onereader.feature.zoom.view.ZoomView;

/**
 * Holds the views of slideshow_image: one zoomable slideshow image.
 */
public final class SlideshowImageBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;
    @NonNull
    public final ZoomView imageView;

    private SlideshowImageBinding(@NonNull FrameLayout rootView, @NonNull ZoomView imageView) {
        this.rootView = rootView;
        this.imageView = imageView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SlideshowImageBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with false keeps the returned view the layout's own root; when attachToParent
        // is true, parent must not be null.
        View root = inflater.inflate(R.layout.slideshow_image, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SlideshowImageBinding bind(@NonNull View rootView) {
        // The root must be a FrameLayout, or the cast throws ClassCastException.
        return new SlideshowImageBinding((FrameLayout) rootView, rootView.findViewById(R.id.imageView));
    }
}
