/*
 * Binds article_image: a LinearLayout root holding the image with id articleImage and the caption
 * with id imageCaption, an OrTextView. inflate inflates without attaching and adds the root to
 * parent by hand when attachToParent is true, which needs a non-null parent. bind casts the root
 * and finds both children by id.
 */
package evdarix.onereader;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.evdarix.onereader.R;
import com.evdarix.onereader.feature.base.view.OrTextView;

/**
 * Holds the views of article_image: an image of an article and its caption.
 */
public final class ArticleImageBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final ImageView articleImage;
    @NonNull
    public final OrTextView imageCaption;

    private ArticleImageBinding(@NonNull LinearLayout rootView, @NonNull ImageView articleImage, @NonNull OrTextView imageCaption) {
        this.rootView = rootView;
        this.articleImage = articleImage;
        this.imageCaption = imageCaption;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ArticleImageBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.article_image, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ArticleImageBinding bind(@NonNull View rootView) {
        // The cast throws unless the root is a LinearLayout. An id missing from the layout gives
        // null from findViewById.
        return new ArticleImageBinding((LinearLayout) rootView,
                rootView.findViewById(R.id.articleImage),
                rootView.findViewById(R.id.imageCaption));
    }
}
