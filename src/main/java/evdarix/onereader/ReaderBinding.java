/*
 * Binds the reader screen's views from its CoordinatorLayout root. It takes each direct view by id
 * and wraps the included toolbar and flat plan layouts in their own bindings, so one bind call
 * gives access to the whole reader screen.
 */
package evdarix.onereader;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.evdarix.onereader.R;
import com.evdarix.onereader.databinding.OrToolbarBinding;
import com.evdarix.onereader.feature.base.view.OrFallbackView;

/**
 * Holds the views of reader: the page pager over the cover, the toolbar, the articles label, the
 * print button, the bottom sheet (flat plan and mini summary) and the fallback view.
 */
public final class ReaderBinding implements ViewBinding {
    @NonNull
    private final CoordinatorLayout rootView;
    @NonNull
    public final ConstraintLayout contentLayout;
    @NonNull
    public final RecyclerView pagesRecyclerView;
    @NonNull
    public final AppCompatImageView coverImage;
    /**
     * A nested binding of the included toolbar layout, not a view.
     */
    @NonNull
    public final OrToolbarBinding orToolbar;
    @NonNull
    public final TextView availableArticles;
    @NonNull
    public final ImageView availableArticlesArrow;
    @NonNull
    public final TextView availableOnlyPdf;
    @NonNull
    public final ImageView printButton;
    /**
     * A nested binding built on the flatPlanConstraint view, so that view is its root.
     */
    @NonNull
    public final FlatPlanBinding flatPlan;
    @NonNull
    public final OrFallbackView fallbackView;

    /**
     * Takes every view already looked up; only bind calls it.
     */
    private ReaderBinding(@NonNull CoordinatorLayout rootView, @NonNull ConstraintLayout contentLayout,
            @NonNull RecyclerView pagesRecyclerView, @NonNull AppCompatImageView coverImage,
            @NonNull OrToolbarBinding orToolbar, @NonNull TextView availableArticles,
            @NonNull ImageView availableArticlesArrow, @NonNull TextView availableOnlyPdf,
            @NonNull ImageView printButton, @NonNull FlatPlanBinding flatPlan, @NonNull OrFallbackView fallbackView) {
        this.rootView = rootView;
        this.contentLayout = contentLayout;
        this.pagesRecyclerView = pagesRecyclerView;
        this.coverImage = coverImage;
        this.orToolbar = orToolbar;
        this.availableArticles = availableArticles;
        this.availableArticlesArrow = availableArticlesArrow;
        this.availableOnlyPdf = availableOnlyPdf;
        this.printButton = printButton;
        this.flatPlan = flatPlan;
        this.fallbackView = fallbackView;
    }

    /**
     * Returns the CoordinatorLayout passed to bind, not a separate container.
     */
    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ReaderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated unattached so the parent only lends layout params; it is added afterwards when
        // attachToParent is true, which then requires a non-null parent.
        View root = inflater.inflate(R.layout.reader, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ReaderBinding bind(@NonNull View rootView) {
        // The root must be a CoordinatorLayout, or the cast throws. The nested toolbar and flat
        // plan bindings are built here too, each on the included root it finds by id.
        return new ReaderBinding((CoordinatorLayout) rootView,
                rootView.findViewById(R.id.contentLayout),
                rootView.findViewById(R.id.pagesRecyclerView),
                rootView.findViewById(R.id.coverImage),
                OrToolbarBinding.bind(rootView.findViewById(R.id.orToolbar)),
                rootView.findViewById(R.id.availableArticles),
                rootView.findViewById(R.id.availableArticlesArrow),
                rootView.findViewById(R.id.availableOnlyPdf),
                rootView.findViewById(R.id.printButton),
                FlatPlanBinding.bind(rootView.findViewById(R.id.flatPlanConstraint)),
                rootView.findViewById(R.id.fallbackView));
    }
}
