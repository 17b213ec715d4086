/*
 * Wraps the article layout, whose root is itself the RecyclerView, so rootView and recyclerView
 * hold the same view. inflate never lets the inflater attach the root and adds it by hand when
 * asked, so parent must be non-null whenever attachToParent is true.
 */
package evdarix.onereader;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import com.evdarix.onereader.R;

/**
 * Holds the views of article: the list of an article's blocks.
 */
public final class ArticleBinding implements ViewBinding {
    @NonNull
    private final RecyclerView rootView;
    @NonNull
    public final RecyclerView recyclerView;

    private ArticleBinding(@NonNull RecyclerView rootView, @NonNull RecyclerView recyclerView) {
        this.rootView = rootView;
        this.recyclerView = recyclerView;
    }

    @Override
    @NonNull
    public RecyclerView getRoot() {
        return rootView;
    }

    @NonNull
    public static ArticleBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.article, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ArticleBinding bind(@NonNull View rootView) {
        // The cast throws ClassCastException unless the given view is a RecyclerView. No child
        // lookup takes place.
        return new ArticleBinding((RecyclerView) rootView,
                (RecyclerView) rootView);
    }
}
