/*
 * Binds the reader's bottom sheet layout: its ConstraintLayout root, the flat plan and mini
 * summary RecyclerViews, the flatPlanLine view and the noArticlesGroupIds Group. There is only
 * bind, so the caller passes the root of a layout it already has, and every view is looked up once
 * by id.
 */
package evdarix.onereader;

import android.view.View;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.evdarix.onereader.R;

/**
 * Holds the views of the reader's bottom sheet (in reader): the flat plan of page thumbnails and
 * the mini summary of the articles.
 */
public final class FlatPlanBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;
    @NonNull
    public final ConstraintLayout flatPlanConstraint;
    @NonNull
    public final RecyclerView flatPlanRecycler;
    @NonNull
    public final View flatPlanLine;
    @NonNull
    public final RecyclerView miniSummaryRecycler;
    /**
     * A ConstraintLayout Group: a visibility set on it applies to every view it references.
     */
    @NonNull
    public final Group noArticlesGroupIds;

    private FlatPlanBinding(@NonNull ConstraintLayout rootView, @NonNull RecyclerView flatPlanRecycler,
            @NonNull View flatPlanLine, @NonNull RecyclerView miniSummaryRecycler, @NonNull Group noArticlesGroupIds) {
        this.rootView = rootView;
        // The root itself is exposed as flatPlanConstraint, so both fields hold one view.
        this.flatPlanConstraint = rootView;
        this.flatPlanRecycler = flatPlanRecycler;
        this.flatPlanLine = flatPlanLine;
        this.miniSummaryRecycler = miniSummaryRecycler;
        this.noArticlesGroupIds = noArticlesGroupIds;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FlatPlanBinding bind(@NonNull View rootView) {
        // The root must be a ConstraintLayout, or the cast throws ClassCastException.
        return new FlatPlanBinding((ConstraintLayout) rootView,
                rootView.findViewById(R.id.flatPlanRecycler),
                rootView.findViewById(R.id.flatPlanLine),
                rootView.findViewById(R.id.miniSummaryRecycler),
                rootView.findViewById(R.id.noArticlesGroupIds));
    }
}
