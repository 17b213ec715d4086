/*
 * Binds the thumbnail layout: a ConstraintLayout root with a page image, a selection view and a
 * page number text, each found once by id and kept in a public final field. inflate always
 * inflates without attaching, adds the root to parent only when asked, and then calls bind.
 */
package evdarix.onereader;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.evdarix.onereader.R;

/**
 * Holds the views of thumbnail: the page image, the selection mark and the page number.
 */
public final class ThumbnailBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;
    @NonNull
    public final ImageView pageImage;
    @NonNull
    public final View selected;
    @NonNull
    public final TextView pageNumber;

    private ThumbnailBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView pageImage,
            @NonNull View selected, @NonNull TextView pageNumber) {
        this.rootView = rootView;
        this.pageImage = pageImage;
        this.selected = selected;
        this.pageNumber = pageNumber;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ThumbnailBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with false keeps the returned view the thumbnail root; parent must not be null
        // when attachToParent is true.
        View root = inflater.inflate(R.layout.thumbnail, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ThumbnailBinding bind(@NonNull View rootView) {
        // Casts the root to ConstraintLayout; any other root type throws ClassCastException.
        return new ThumbnailBinding((ConstraintLayout) rootView,
                rootView.findViewById(R.id.pageImage),
                rootView.findViewById(R.id.selected),
                rootView.findViewById(R.id.pageNumber));
    }
}
