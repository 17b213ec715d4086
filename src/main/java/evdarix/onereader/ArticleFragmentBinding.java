/*
 * Gives typed access to the views of the article screen. inflate inflates article_fragment without
 * attaching it and adds it to parent by hand when attachToParent is true, so parent must then be
 * non-null. bind looks up each child by id under the root. The root ConstraintLayout is also
 * exposed as articlesConstraintLayout, and both fields hold the same view. The toolbar is reached
 * through its own OrToolbarBinding, bound on the view with id toolbar.
 */
package evdarix.onereader;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import com.evdarix.onereader.R;
import com.evdarix.onereader.databinding.OrToolbarBinding;

/**
 * Holds the views of article_fragment: the article pages, the toolbar, the page preview cards and the progress bar.
 */
public final class ArticleFragmentBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;
    @NonNull
    public final ConstraintLayout articlesConstraintLayout;
    @NonNull
    public final RecyclerView articlesRecycler;
    @NonNull
    public final ProgressBar progressBar;
    @NonNull
    public final CardView mainFishEyeCardView;
    @NonNull
    public final ImageView mainPageImage;
    @NonNull
    public final TextView mainPageIndicator;
    @NonNull
    public final CardView secondFishEyeCardView;
    @NonNull
    public final ImageView secondPageImage;
    @NonNull
    public final TextView secondPageIndicator;
    @NonNull
    public final OrToolbarBinding toolbar;

    /**
     * Only bind calls this constructor, so the argument order there must match the parameter order
     * here, one view per field.
     */
    private ArticleFragmentBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout articlesConstraintLayout, @NonNull RecyclerView articlesRecycler, @NonNull ProgressBar progressBar, @NonNull CardView mainFishEyeCardView, @NonNull ImageView mainPageImage, @NonNull TextView mainPageIndicator, @NonNull CardView secondFishEyeCardView, @NonNull ImageView secondPageImage, @NonNull TextView secondPageIndicator, @NonNull OrToolbarBinding toolbar) {
        this.rootView = rootView;
        this.articlesConstraintLayout = articlesConstraintLayout;
        this.articlesRecycler = articlesRecycler;
        this.progressBar = progressBar;
        this.mainFishEyeCardView = mainFishEyeCardView;
        this.mainPageImage = mainPageImage;
        this.mainPageIndicator = mainPageIndicator;
        this.secondFishEyeCardView = secondFishEyeCardView;
        this.secondPageImage = secondPageImage;
        this.secondPageIndicator = secondPageIndicator;
        this.toolbar = toolbar;
    }

    /**
     * Narrows the ViewBinding return type to ConstraintLayout, so callers get the layout type
     * without a cast.
     */
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ArticleFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.article_fragment, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ArticleFragmentBinding bind(@NonNull View rootView) {
        // The root must be a ConstraintLayout or the cast throws. Each id must exist in
        // article_fragment, because findViewById searches the whole tree under the root and
        // returns null for an id it does not find. The toolbar lookup goes through
        // OrToolbarBinding.bind instead of being stored as a plain view.
        return new ArticleFragmentBinding((ConstraintLayout) rootView,
                (ConstraintLayout) rootView,
                rootView.findViewById(R.id.articlesRecycler),
                rootView.findViewById(R.id.progressBar),
                rootView.findViewById(R.id.mainFishEyeCardView),
                rootView.findViewById(R.id.mainPageImage),
                rootView.findViewById(R.id.mainPageIndicator),
                rootView.findViewById(R.id.secondFishEyeCardView),
                rootView.findViewById(R.id.secondPageImage),
                rootView.findViewById(R.id.secondPageIndicator),
                OrToolbarBinding.bind(rootView.findViewById(R.id.toolbar)));
    }
}
