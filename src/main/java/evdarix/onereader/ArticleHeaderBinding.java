/*
 * Binds article_header: a FrameLayout root and the ArticleHeaderView with id header inside it.
 * inflate adds the root to parent by hand only when attachToParent is true, so parent may be null
 * only when it is false.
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
 * Holds the views of article_header: the header of a native article.
 */
public final class ArticleHeaderBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;
    @NonNull
    public final ArticleHeaderView header;

    private ArticleHeaderBinding(@NonNull FrameLayout rootView, @NonNull ArticleHeaderView header) {
        this.rootView = rootView;
        this.header = header;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ArticleHeaderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.article_header, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ArticleHeaderBinding bind(@NonNull View rootView) {
        // The root must be a FrameLayout for the cast to hold. header comes from a search of the
        // tree under that root.
        return new ArticleHeaderBinding((FrameLayout) rootView,
                rootView.findViewById(R.id.header));
    }
}
