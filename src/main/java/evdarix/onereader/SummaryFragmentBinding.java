/*
 * Binds summary_fragment: a FrameLayout root holding the summary's constraint layout, a background
 * view, an included toolbar, two RecyclerViews and an empty search view. Each view is found once
 * by id in bind and stored in a public final field, and the toolbar's own views are bound through
 * OrToolbarBinding from the included layout's root. inflate inflates detached, adds the root to
 * parent only when asked, then calls bind.
 */
package evdarix.onereader;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.evdarix.onereader.R;
import com.evdarix.onereader.databinding.OrToolbarBinding;
import com.evdarix.onereader.feature.summary.view.SummarySearchEmptyView;

/**
 * Holds the views of summary_fragment: the summary panel over a dimmed background, its toolbar,
 * rubric chips, article list and empty search state.
 */
public final class SummaryFragmentBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;
    @NonNull
    public final ConstraintLayout summaryConstraint;
    @NonNull
    public final View transparentBackground;
    /**
     * The included toolbar layout, exposed as its own binding so its children are reached through
     * it rather than through this class.
     */
    @NonNull
    public final OrToolbarBinding toolbar;
    @NonNull
    public final RecyclerView rubricsRecycler;
    @NonNull
    public final RecyclerView articlesRecycler;
    @NonNull
    public final SummarySearchEmptyView emptyView;

    private SummaryFragmentBinding(@NonNull FrameLayout rootView, @NonNull ConstraintLayout summaryConstraint,
            @NonNull View transparentBackground, @NonNull OrToolbarBinding toolbar, @NonNull RecyclerView rubricsRecycler,
            @NonNull RecyclerView articlesRecycler, @NonNull SummarySearchEmptyView emptyView) {
        this.rootView = rootView;
        this.summaryConstraint = summaryConstraint;
        this.transparentBackground = transparentBackground;
        this.toolbar = toolbar;
        this.rubricsRecycler = rubricsRecycler;
        this.articlesRecycler = articlesRecycler;
        this.emptyView = emptyView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SummaryFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching is done by addView after inflating, so inflate always returns the
        // summary_fragment root; parent must not be null when attachToParent is true.
        View root = inflater.inflate(R.layout.summary_fragment, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SummaryFragmentBinding bind(@NonNull View rootView) {
        // The root must be a FrameLayout or the cast throws. The toolbar is found by the include's
        // id, and that view is handed to OrToolbarBinding.bind, which looks up the toolbar's
        // children inside it.
        return new SummaryFragmentBinding((FrameLayout) rootView,
                rootView.findViewById(R.id.summaryConstraint),
                rootView.findViewById(R.id.transparentBackground),
                OrToolbarBinding.bind(rootView.findViewById(R.id.toolbar)),
                rootView.findViewById(R.id.rubricsRecycler),
                rootView.findViewById(R.id.articlesRecycler),
                rootView.findViewById(R.id.emptyView));
    }
}
