/*
 * A view binding for the slide show layout. inflate builds the layout without a parent, and bind
 * looks up each child once by id, so callers use the fields instead of repeated findViewById
 * calls. The root stays private and is exposed through getRoot.
 */
package evdarix.onereader;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.evdarix.onereader.R;

/**
 * Holds the views of activity_slide_show: the toolbar with its close button and title, the images
 * and the caption.
 */
public final class ActivitySlideShowBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final LinearLayout toolbar;
    @NonNull
    public final ImageButton closeButton;
    @NonNull
    public final TextView titleText;
    @NonNull
    public final RecyclerView imagesRecycler;
    @NonNull
    public final TextView captionText;

    /**
     * The constructor is private, so bind is the only way to create a binding.
     */
    private ActivitySlideShowBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout toolbar,
            @NonNull ImageButton closeButton, @NonNull TextView titleText,
            @NonNull RecyclerView imagesRecycler, @NonNull TextView captionText) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.closeButton = closeButton;
        this.titleText = titleText;
        this.imagesRecycler = imagesRecycler;
        this.captionText = captionText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivitySlideShowBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent, the root is neither attached nor sized by a parent's layout params;
        // the caller must place getRoot() itself.
        return bind(inflater.inflate(R.layout.activity_slide_show, null, false));
    }

    @NonNull
    public static ActivitySlideShowBinding bind(@NonNull View rootView) {
        // The root view is cast to LinearLayout, so binding a view whose root is another type
        // throws ClassCastException. The ids are searched in the whole tree under the root.
        return new ActivitySlideShowBinding((LinearLayout) rootView,
                rootView.findViewById(R.id.toolbar),
                rootView.findViewById(R.id.closeButton),
                rootView.findViewById(R.id.titleText),
                rootView.findViewById(R.id.imagesRecycler),
                rootView.findViewById(R.id.captionText));
    }
}
